/*
 * Holds one shared MediaPlayer for the key-press sound: createMusicInstance builds it, PlayMusic
 * plays it from the start on each call, setVolume scales it to the ring volume, and ReleaseMusic
 * frees it.
 */
package com.RalroFen;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class KeyMusic {
	
	// media instance
	protected static MediaPlayer mediaPlayer = null ;
	protected static Context myContext = null ;
    private static boolean isFirst = true ;
    
	public static void createMusicInstance(Context context) {
		mediaPlayer = MediaPlayer.create(context, R.raw.keypress_bg);
		mediaPlayer.setLooping(false);
		setVolume();
		myContext = context;
	}

	// play the music
	public static void PlayMusic() {
		if (mediaPlayer != null) {
			// The first call only starts; later calls rewind, and also start only if playback had
			// finished.
			if(isFirst){
				mediaPlayer.start();
				isFirst = false;
			} else if (mediaPlayer.isPlaying()) {
				mediaPlayer.seekTo(0);
			} else {
				mediaPlayer.seekTo(0);
				mediaPlayer.start();
			}
		}
	}

	// set music volume from the ring stream volume
	public static void setVolume() {
		if (myContext != null && mediaPlayer != null) {
			AudioManager audioManager = (AudioManager)myContext.getSystemService(Context.AUDIO_SERVICE);
			// The int is cast to float before dividing, so 5 of 7 gives about 0.71 for both
			// channels.
			float currVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING) / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			mediaPlayer.setVolume(currVolume, currVolume);
		}
	}
	 
	//release music resources
    public static void ReleaseMusic() {
      if (mediaPlayer != null) {
    	  mediaPlayer.stop() ; 
    	  mediaPlayer.release();
    	  // Nulling it makes PlayMusic and setVolume do nothing until createMusicInstance runs
    	  // again.
    	  mediaPlayer = null;
      }
    }

}
