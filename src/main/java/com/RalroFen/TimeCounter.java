/*
 * Stopwatch screen: after the first Start press, a background thread recomputes elapsed time about
 * every 100 ms from the wall clock minus stored pause spans. It formats hour, minute, second and
 * tenth strings and posts a code that tells the main-thread Handler which TextViews to refresh.
 * The upper button alternates between Start and lap recording, and the lower one between Pause and
 * Clear. Laps go into a fixed 20-slot array that UpdateList turns into the ListView rows.
 * Lifecycle callbacks set the exit and pause flags, and onResume either resumes time accounting or
 * makes a fresh thread and clears all data.
 */
package com.RalroFen;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.wooboo.adlib_android.ImpressionAdView;

import java.util.ArrayList;
import java.util.HashMap;

public class TimeCounter extends Activity {
	
	//button state
	private static final int BUTTON_STATE_START = 0 ;
	private static final int BUTTON_STATE_RECORD = 1 ;
	/**
	 * Shares the value 0 with BUTTON_STATE_START; each is only compared against its own button's
	 * state field.
	 */
	private static final int BUTTON_STATE_PAUSE = 0 ;
	private static final int BUTTON_STATE_CLEAR = 2;
	private static final int RECORDS_MAX_NUM = 20 ;
	
	//handler flag
	private static final int HANDLER_DEAL_PROGRESS  = 0 ;
	private static final int HANDLER_DEAL_ADDANIM = 1 ;
	private static final int HANDLER_DEAL_CHANGE_MH = 2 ;
	private static final int HANDLER_DEAL_CHANGE_MM = 3 ;
	private static final int HANDLER_DEAL_CHANGE_MS = 4 ;
	private static final int HANDLER_DEAL_CHANGE_MHM = 5 ;
	private static final int HANDLER_DEAL_CHANGE_MHS = 6 ;
	private static final int HANDLER_DEAL_CHANGE_MMS = 7 ;
	private static final int HANDLER_DEAL_CHANGE_MHMS = 8 ;
	private static final int HANDLER_DEAL_CHANGE_M = 9 ;
	
	//views
	private ListView mRecordsList ;
	private ImageView mProgress ;
	private TextView mTimeAnim ;
	private TextView mTimeShowHour ;
	private TextView mTimeShowMinute ;
	private TextView mTimeShowSecond ;
	private TextView mTimeShowMilli ;
	// buttons
	private Button mButtonUp;
	private Button mButtonDown;
	//anim
	private Animation mAnimAddRecords ;
	private Animation mAnimProgress ;
	private Animation mAnimListEnter ;
	
	// set handler on main thread
	private Handler handler = new Handler()  {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
				case HANDLER_DEAL_PROGRESS:
					// Posted from the animation's end callback, so restarting it here makes the
					// progress animation loop.
					mProgress.startAnimation(mAnimProgress);
					break;
				case HANDLER_DEAL_ADDANIM:
					// The end callback of this animation hides the label, so it is shown again for
					// each lap.
					mTimeAnim.setVisibility(View.VISIBLE);
					mTimeAnim.startAnimation(mAnimAddRecords);
					break;
				case HANDLER_DEAL_CHANGE_MH:
					mTimeShowHour.setText(mCurrTimeHourString);
					mTimeShowMilli.setText(mCurrTimeMilliString);
					break;
				case HANDLER_DEAL_CHANGE_MM:
					mTimeShowMinute.setText(mCurrTimeMinuteString);
					mTimeShowMilli.setText(mCurrTimeMilliString);
					break;
				case HANDLER_DEAL_CHANGE_MS:
					mTimeShowSecond.setText(mCurrTimeSecondString);
					mTimeShowMilli.setText(mCurrTimeMilliString);
					break;
				case HANDLER_DEAL_CHANGE_MHM:
					mTimeShowHour.setText(mCurrTimeHourString);
					mTimeShowMinute.setText(mCurrTimeMinuteString);
					mTimeShowMilli.setText(mCurrTimeMilliString);
					break;
				case HANDLER_DEAL_CHANGE_MHS:
					mTimeShowHour.setText(mCurrTimeHourString);
					mTimeShowSecond.setText(mCurrTimeSecondString);
					mTimeShowMilli.setText(mCurrTimeMilliString);
					break;
				case HANDLER_DEAL_CHANGE_MMS:
					mTimeShowMinute.setText(mCurrTimeMinuteString);
					mTimeShowSecond.setText(mCurrTimeSecondString);
					mTimeShowMilli.setText(mCurrTimeMilliString);
					break;
				case HANDLER_DEAL_CHANGE_MHMS:
					mTimeShowHour.setText(mCurrTimeHourString);
					mTimeShowMinute.setText(mCurrTimeMinuteString);
					mTimeShowSecond.setText(mCurrTimeSecondString);
					mTimeShowMilli.setText(mCurrTimeMilliString);
					break;
				case HANDLER_DEAL_CHANGE_M:
					mTimeShowMilli.setText(mCurrTimeMilliString);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	// set button click listener
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.BtStartAndRecode:
					switch (mUpButtonState) {
						case BUTTON_STATE_START:
							KeyMusic.PlayMusic() ;
							// On the first Start the thread is launched once, because a Thread can
							// only be started once, and the start time is set. A later Start after
							// Pause adds the paused span instead: paused at 10,000 and resumed at
							// 13,500 adds 3,500 ms.
							if (!mStarted) {
								if(!mThreadRunning) {
									counter.start();
									mThreadRunning = true;
								}
								mStartRecordSystemTime = System.currentTimeMillis();
								sendHandler(HANDLER_DEAL_CHANGE_MHMS);
								mPaused = false ;
								mStarted = true ;
							} else {
								mPauseTime += (System.currentTimeMillis() - mPerPauseSystemTime) ; 
								mPaused = false ;
							}
							// After either branch, the upper button records laps and the lower
							// button pauses.
							mUpButtonState = BUTTON_STATE_RECORD ;
							mDownButtonState = BUTTON_STATE_PAUSE ;
							mButtonUp.setText(getString(R.string.bt_count));
							mButtonDown.setText(getString(R.string.bt_pause));
							break;
						case BUTTON_STATE_RECORD:
							KeyMusic.PlayMusic() ;
							// Shows the lap in the floating label and stores it; the list is
							// redrawn only when the add animation ends.
							mTimeAnim.setText(mCurrTimeString);
							InsertRecord(mCurrTimeString);
							sendHandler(HANDLER_DEAL_ADDANIM);
							break;
						default :
							break;
					} 
					// The swapped backgrounds mark which button was pressed last.
					mButtonUp.setBackgroundResource(R.drawable.time_countor_button_focuse);
					mButtonDown.setBackgroundResource(R.drawable.time_countor_button_no_focuse);
					break;
				case R.id.BtClearAnddPause:
					switch (mDownButtonState) {
						case BUTTON_STATE_PAUSE:
							KeyMusic.PlayMusic() ;
							// The thread stops computing time, and the pause start is kept for the
							// resume sum in the Start branch.
							mPaused = true ;
							mPerPauseSystemTime = System.currentTimeMillis();
							mUpButtonState = BUTTON_STATE_START ;
							mDownButtonState = BUTTON_STATE_CLEAR ;
							mButtonUp.setText(getString(R.string.bt_start));
							mButtonDown.setText(getString(R.string.bt_clear));
							break;
						case BUTTON_STATE_CLEAR:
							KeyMusic.PlayMusic() ;
							// The thread keeps running; only the times and laps reset, and the
							// button states stay Start and Clear.
							ClearData();
							break;
						default :
							break;
					}
					mButtonUp.setBackgroundResource(R.drawable.time_countor_button_no_focuse);
					mButtonDown.setBackgroundResource(R.drawable.time_countor_button_focuse);
					break;
				default:
					break;
			}
		}
	};
	
	// Touch listener
	private OnTouchListener mTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.time_countor_button_focuse);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(R.drawable.time_countor_button_no_focuse);
					break;
				default:
					break;
			}
			// Returning false lets the click listener still receive the tap.
			return false;
		}
	};
	
	private Runnable run = new Runnable() {
		public void run() {
			while (!mExitThread) {
				int second = 0 ;
				int minute = 0 ;
				int hour = 0 ;
				int milli = 0 ;
				long before = System.currentTimeMillis();
				if(!mPaused) {
					// For example, start 1,000, now 3,724,456 and 0 ms of pauses give 3,723,456
					// ms. This yields tenth 4, second 3, minute 2 and hour 1, so the display is
					// 01:02':03'':4. Hours wrap after 24.
					mRunningTime = System.currentTimeMillis() - mStartRecordSystemTime - mPauseTime - mHomePauseTime;
					milli = (int)((mRunningTime % 1000) / 100);
					second = (int)((mRunningTime / 1000) % 60);
					minute = (int)((mRunningTime / 60000) % 60);
					hour = (int)((mRunningTime / 3600000) % 24);
					
					mCurrTimeMilliString = String.valueOf(milli);
					
					boolean secondChanged = false ;
					boolean minuteChanged = false ;
					boolean hourChanged = false ;
					
					// Only a field that differs from its last shown value is reformatted, with
					// zero padding to two digits. The mOld fields remember what is on screen.
					if(second != mOldSecond){
						if(second<10){
							mCurrTimeSecondString = "0" + second;
						} else {
							mCurrTimeSecondString = String.valueOf(second);
						}
						mOldSecond = second;
						secondChanged = true ;
					} 
					
					if(minute != mOldMinute) {
						if(minute<10){
							mCurrTimeMinuteString = "0" + minute;
						} else {
							mCurrTimeMinuteString = String.valueOf(minute);
						}
						mOldMinute = minute;
						minuteChanged = true ;
					}
					
					if(hour != mOldHour) {
						if(hour < 10) {
							mCurrTimeHourString = "0" + hour;
						} else {
							mCurrTimeHourString = String.valueOf(hour);
						}
						mOldHour = hour;
						hourChanged = true ;
					}
					
					// Rebuilt on every tick, because a lap press copies it.
					mCurrTimeString = mCurrTimeHourString + ":" + mCurrTimeMinuteString + "':" + mCurrTimeSecondString+ "'':" + mCurrTimeMilliString;
					
					// Each of the eight combinations of changed flags maps to one code; when
					// nothing changed, only tenths are refreshed.
					if(secondChanged && (!minuteChanged) && (!hourChanged)) {
						sendHandler(HANDLER_DEAL_CHANGE_MS);
					} else if((!secondChanged) && (minuteChanged) && (!hourChanged)) {
						sendHandler(HANDLER_DEAL_CHANGE_MM) ;
					} else if((!secondChanged) && (!minuteChanged) && (hourChanged)) {
						sendHandler(HANDLER_DEAL_CHANGE_MH);
					} else if((secondChanged) && (minuteChanged) && (!hourChanged)) {
						sendHandler(HANDLER_DEAL_CHANGE_MMS);
					} else if((secondChanged) && (!minuteChanged) && (hourChanged)) {
						sendHandler(HANDLER_DEAL_CHANGE_MHS);
					} else if((!secondChanged) && (minuteChanged) && (hourChanged)) {
						sendHandler(HANDLER_DEAL_CHANGE_MHM);
					} else if((secondChanged) && (minuteChanged) && (hourChanged)) {
						sendHandler(HANDLER_DEAL_CHANGE_MHMS);
					} else {
						sendHandler(HANDLER_DEAL_CHANGE_M);
					}
					
				}
				// tick roughly every 100 ms
				long split = System.currentTimeMillis()-before;
				// The work time is subtracted to keep a 100 ms period; if the work took 100 ms or
				// more, there is no sleep.
				long sleepTime = (100-split)>0?(100-split):0;
				
				try {
					Thread.sleep(sleepTime);
				} catch(InterruptedException e) {
					// An interrupt only ends the sleep early; the loop goes on until mExitThread
					// is set.
					e.printStackTrace();
				}
			}
			// A null counter lets onResume build a new thread after this one ends.
			mExitThread = true;
			counter = null ;
		}
	};
	
	/**
	 * Made in onCreate or onResume but started only by the first Start press; the run loop sets it
	 * to null when it ends.
	 */
	private Thread counter = null;
	
	private int mUpButtonState = BUTTON_STATE_START;
	private int mDownButtonState = BUTTON_STATE_CLEAR;
	/**
	 * Set by onDestroy, the Back key and onLowMemory; the loop ends at its next check, and
	 * onResume then builds a new thread.
	 */
	private boolean mExitThread = false ;
	private boolean mStarted = false;
	/**
	 * Starts true, so the thread computes nothing until Start.
	 */
	private boolean mPaused = true;
	/**
	 * Keeps the same Thread from being started twice.
	 */
	private boolean mThreadRunning = false ;
	/**
	 * Set when a Home key event arrives; while it is set and the thread is not exiting, onResume
	 * leaves mPaused as onPause left it.
	 */
	private boolean mIsHomeMenuExit = false ;
	
	/**
	 * All of these hold wall-clock milliseconds from System.currentTimeMillis.
	 */
	private long mStartRecordSystemTime;
	private long mRunningTime;
	private long mPauseTime=0;
	private long mPerPauseSystemTime ;
	private long mHomePauseTime ;
	private long mPerHomePauseTime ;
	
	private String mCurrTimeHourString = "00";
	private String mCurrTimeMinuteString = "00";
	private String mCurrTimeSecondString = "00";
	private String mCurrTimeMilliString = "0";

	/**
	 * These start at 0 to match the "00" strings, so a tick at zero seconds posts only a tenths
	 * refresh.
	 */
	private int mOldHour = 0;                
	private int mOldSecond = 0;                
	private int mOldMinute = 0;
	private String mCurrTimeString = "00:00':00'':0";
	/**
	 * Unused slots hold the zero string; mRecordListIndex counts filled slots up to 20.
	 */
	private String[] mRecordStringArr = new String[RECORDS_MAX_NUM];
	ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String,Object>>() ;
	private int mRecordListIndex = 0 ; 
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		// A width of exactly 320 px picks the vertical layout; every other width uses the
		// horizontal one.
		if(getWindowManager().getDefaultDisplay().getWidth()==320) {
			setContentView(R.layout.timecounter_vir);
		} else {
			setContentView(R.layout.timecounter_hor);
		}
		
		// The sound exists before the listeners that play it are attached.
		KeyMusic.createMusicInstance(this);
		
		getViewFromXml();
		
		setViewAnimation();
		
		mButtonUp.setOnClickListener(mClickListener);
		mButtonDown.setOnClickListener(mClickListener);
		mButtonUp.setOnTouchListener(mTouchListener);
		mButtonDown.setOnTouchListener(mTouchListener);

		// The slots are filled before UpdateList reads them.
		for(int i = 0 ; i<RECORDS_MAX_NUM ; i++){
			mRecordStringArr[i] = "00:00':00'':0";
		}
		UpdateList(false);
		// Built but not started; the first Start press starts it.
		counter = new Thread(run);
	}
	 
	 private void getViewFromXml() {
			
			RelativeLayout advLayout = findViewById(R.id.MainLayout);
			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			// Converts 320 dp to pixels and centres the ad by halving the leftover width. With
			// density 1.5 and 800 px, that is 480 px wide at x = 160.
			int advWidth = (int) (dm.density * 320); 
			int advHeight = 25;
			int advXLocate = (dm.widthPixels - advWidth) >> 1;
			int advYLocate = -1;
			boolean isAdvOnShow = false;
			int advChangeTime=30;
			ImpressionAdView.show(this, advLayout, advXLocate, advHeight, advYLocate, isAdvOnShow,advChangeTime);
		 
			 mRecordsList = findViewById(R.id.LVRecodedList);
			 mProgress = findViewById(R.id.IVProgressShow);
			 mButtonUp = findViewById(R.id.BtStartAndRecode);
			 mButtonDown= findViewById(R.id.BtClearAnddPause);
			 mTimeShowHour = findViewById(R.id.TVShowTimeHour);
				mTimeShowMinute  = findViewById(R.id.TVShowTimeMinute);
				mTimeShowSecond = findViewById(R.id.TVShowTimeSecond);
				mTimeShowMilli = findViewById(R.id.TVShowTimeMilli);
			 mTimeAnim = findViewById(R.id.TVAnimTime);
	 }
	 
	 private void setViewAnimation() {
		 mAnimProgress = AnimationUtils.loadAnimation(this,R.anim.anim_progress);
		 mAnimAddRecords = AnimationUtils.loadAnimation(this,R.anim.anim_add_recoders);
		 mAnimListEnter = AnimationUtils.loadAnimation(this,R.anim.anim_list_enter);
			mProgress.startAnimation(mAnimProgress);
			mRecordsList.startAnimation(mAnimListEnter);
			
			mAnimProgress.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Re-posting on each end makes the progress animation repeat through the
					// Handler.
					sendHandler(HANDLER_DEAL_PROGRESS);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			
			mAnimAddRecords.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Hides the label again and redraws the list, scrolled to the newest lap.
					mTimeAnim.setVisibility(View.INVISIBLE);
					UpdateList(true);
				}
			});
	 }
	 
	 private void sendHandler(int type) {
		// Message.obtain takes a message from the pool; only arg1 is read by the handler.
		Message msg = Message.obtain();
	    msg.arg1 = type;
		handler.sendMessage(msg);
	 }
	 
	@Override
	protected void onDestroy() {
		// The counting thread stops at its next loop check.
		mExitThread = true;
		KeyMusic.ReleaseMusic();
		ImpressionAdView.close();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // If this activity is resumed afterwards, onResume sees the flag and starts over.
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	    	mExitThread = true ;
	    } 
	    if (keyCode == KeyEvent.KEYCODE_HOME) {
	    	mIsHomeMenuExit = true ;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLowMemory() {
		mExitThread = true;
		super.onLowMemory();
	}
	
	@Override
	protected void onPause() {
		// Stops time computation; the time is kept so that onResume can subtract the span spent
		// away.
		mPaused = true ;
		mPerHomePauseTime = System.currentTimeMillis() ;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// With the exit flag set, a new thread is made once the old one has ended and cleared counter,
		// or was never started, and all data is reset; the flags are cleared so that the next Start
		// sets it going.
		if(!mExitThread) {
			if (!mIsHomeMenuExit) {
				// Only a running stopwatch runs on and leaves the time away out; a paused one keeps
				// its pause, whose span already holds the time away.
				boolean running = mStarted && mUpButtonState == BUTTON_STATE_RECORD;
				if (running) {
					mHomePauseTime += System.currentTimeMillis() - mPerHomePauseTime;
				}
				mPaused = !running ;
				mIsHomeMenuExit = false ;
			}
		} else {
			// This runs only once the old thread has ended and nulled counter, or was never
			// started. If the old thread is still sleeping, nothing resets and the flag stays set
			// for the next resume.
			if(counter == null || !mThreadRunning) {
				counter = new Thread(run) ;
				// The new thread is not started yet, so clearing mThreadRunning lets the next
				// Start start it. ClearData clears mStarted, so that Start takes the first-start
				// branch.
				mThreadRunning = false ;
				mExitThread = false ;
				ClearData() ;
			}
		}
		super.onResume();
	}
	
	protected void ClearData() {
		// Button states and labels are left alone; callers are the Clear button, which already
		// shows Start and Clear, and onResume.
		mPaused = true;
		mStarted = false;
		mCurrTimeHourString = "00";
		mCurrTimeMinuteString = "00";
		mCurrTimeSecondString = "00";
		mCurrTimeMilliString = "0";
		// The Handler reads the string fields when it runs, so it shows the zeroed values.
		sendHandler(HANDLER_DEAL_CHANGE_MHMS);
		mOldHour = 0;
		mOldSecond = 0; 
		mOldMinute = 0;
		mHomePauseTime =0 ;
		mPauseTime = 0;
		// The next lap goes into slot 0.
		mRecordListIndex = 0 ;
		for(int i = 0 ; i<RECORDS_MAX_NUM ; i++){
			mRecordStringArr[i] = "00:00':00'':0";
		}
		UpdateList(true);
	}
	
	protected void InsertRecord(String currentString) {
		// When all 20 slots are full, every lap moves up one place, dropping slot 0. The 21st lap
		// then lands in slot 19, and the first lap is lost.
		if(mRecordListIndex > (RECORDS_MAX_NUM-1)){
			for(int i = 0 ; i< (RECORDS_MAX_NUM-1) ;i++){
				mRecordStringArr[i] = mRecordStringArr[i+1];
			}
			mRecordStringArr[(RECORDS_MAX_NUM-1)] = currentString ;
		} else {
			mRecordStringArr[mRecordListIndex] = currentString ;
			mRecordListIndex++ ;
		}
	}
	
	/**
	 * Rebuilds all 20 rows; with isNeedScroll it scrolls to the newest record.
	 */
	protected void UpdateList(boolean isNeedScroll) {
		// listData is reused, so the old rows are cleared before the 20 rows are rebuilt.
		listData.clear() ;
		SimpleAdapter simpleAdapter;
		
		for(int i = 0; i < RECORDS_MAX_NUM ; i++) {
			HashMap<String, Object> listItemData = new HashMap<String, Object>();
			listItemData.put("Num", ((i+1) + "."));
			listItemData.put("Time", mRecordStringArr[i]);
			listData.add(listItemData);
		}

		simpleAdapter = new SimpleAdapter(this,
								listData, 
								R.layout.timecounter_list_item,
								new String[] {"Num", "Time"},
								new int[] {R.id.TVNum, R.id.TVTime});
		mRecordsList.setAdapter(simpleAdapter);
		if(isNeedScroll){
			// With no laps the list shows the top. With 1 to 19 laps it selects the last filled
			// row (index minus one), and with 20 it selects the last row.
			if(mRecordListIndex == 0) {
				mRecordsList.setSelection(0);
			} else if((mRecordListIndex > 0) && (mRecordListIndex <= (RECORDS_MAX_NUM-1))) {
				mRecordsList.setSelection(mRecordListIndex-1);
			} else {
				mRecordsList.setSelection(RECORDS_MAX_NUM-1);
			}
		}
	}

}
