package com.RalroFen;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;

/** The host's part under Robolectric: what a device gives the app. Classes using it run in NATIVE graphics. */
final class Host {

	/** Sets the host up and starts the manifest's launcher activity; its animations have not run yet. */
	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(80, 0));
		ShadowChoreographer.setPaused(true);
		ShadowView.setUseRealViewAnimations(true);
		ShadowView.setUseRealDrawTraversals(true);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> screen =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** A finger's tap: touch down, touch up, then the click that the up posts. */
	static void press(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		settle();
	}

	/** Lets the animations run to their end: 700 ms on the main looper's clock, in small steps. */
	static void settle() {
		for (int step = 0; step < 14; step++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Waits in real time, the main looper's clock moving alongside. */
	static void waitReal(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
			Thread.sleep(Math.min(50, left));
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The text that the view with this id shows on the screen. */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
