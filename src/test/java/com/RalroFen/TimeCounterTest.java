/*
 * Drives the launcher activity under Robolectric through its buttons, lifecycle calls and list,
 * and checks the time display, button labels, list rows, backgrounds, key sound and ad banner.
 * Each test gets a freshly launched screen from open(), and close() tears it down. Presses go
 * through Host, which dispatches real touch events and then advances the main looper's clock.
 * Timing checks wait with Host.waitReal, so real time passes along with the looper clock, and they
 * assert on a range of seconds rather than an exact value.
 */
package com.RalroFen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeCounterTest {

	/**
	 * The Time value of an empty row; it tells untouched rows from recorded ones.
	 */
	private static final String ZERO = "00:00':00'':0";
	private ActivityController<? extends Activity> controller;
	private TimeCounter screen;
	private Button up;
	private Button down;

	@Before
	public void open() throws Exception {
		controller = Host.launch();
		// The tests call InsertRecord and UpdateList directly, so the launched activity must be a
		// TimeCounter or this cast fails.
		screen = (TimeCounter) controller.get();
		up = screen.findViewById(R.id.BtStartAndRecode);
		down = screen.findViewById(R.id.BtClearAnddPause);
	}

	@After
	public void close() {
		// Some tests destroy the screen themselves; this check keeps close() from destroying it a
		// second time.
		if (!screen.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void opensAtZeroWithTwentyEmptyRowsAndLoopingProgress() {
		assertNotNull(screen.findViewById(R.id.LVRecodedList).getAnimation());
		assertTrue(shows(screen.findViewById(R.id.MainLayout), R.drawable.time_countor_bg));
		assertEquals("00 00 00 0", time());
		assertEquals("Start Clear", up.getText() + " " + down.getText());
		ListView list = screen.findViewById(R.id.LVRecodedList);
		assertEquals(20, list.getAdapter().getCount());
		for (int i = 0; i < 20; i++) {
			assertEquals((i + 1) + ". " + ZERO, row(i).get("Num") + " " + row(i).get("Time"));
		}
		// Four settles move the looper clock 2800 ms, enough for the progress animation to have
		// started.
		for (int i = 0; i < 4; i++) {
			Host.settle();
		}
		assertTrue(screen.findViewById(R.id.IVProgressShow).getAnimation().hasStarted());
	}

	@Test
	@Config(qualifiers = "w321dp")
	public void anyWidthBut320PicksTheWideLayout() {
		// A width of 321dp, one more than 320, is enough to get the wide background.
		assertTrue(shows(screen.findViewById(R.id.MainLayout), R.drawable.time_countor_hor_bg));
	}

	@Test
	public void startRunsTheDisplayInRealTime() throws Exception {
		Host.press(up);
		Host.waitReal(1200);
		assertEquals("Count Pause", up.getText() + " " + down.getText());
		// A 1200 ms wait should show at least 1.1 s; the upper bound leaves room for slow runs.
		assertTrue(time(), seconds() >= 1.1 && seconds() < 3.5);
	}

	@Test
	public void countRecordsInTheNextRowAfterTheAnimation() throws Exception {
		Host.press(up);
		Host.waitReal(300);
		// While running, each press of up records the current time: this one fills row 0 and the
		// next fills row 1, so row 2 stays empty.
		Host.press(up);
		Host.press(up);
		TextView animTime = screen.findViewById(R.id.TVAnimTime);
		assertEquals(animTime.getText(), row(1).get("Time"));
		assertNotEquals(ZERO, row(0).get("Time"));
		// Host.press settles for 700 ms, by which time the record animation has ended and hidden
		// TVAnimTime.
		assertEquals(View.INVISIBLE, animTime.getVisibility());
		assertEquals(ZERO, row(2).get("Time"));
	}

	@Test
	public void twentyRecordsAtMostAndTheListScrollsToTheNewest() {
		ListView list = screen.findViewById(R.id.LVRecodedList);
		for (int i = 1; i <= 3; i++) {
			screen.InsertRecord("r" + i);
		}
		screen.UpdateList(true);
		Host.settle();
		// The 25 inserts below keep only the newest 20, dropping r1 to r5, so row 0 holds r6 and
		// row 19 holds r25.
		assertEquals(2, list.getFirstVisiblePosition());
		for (int i = 4; i <= 25; i++) {
			screen.InsertRecord("r" + i);
		}
		screen.UpdateList(true);
		Host.settle();
		assertEquals(19, list.getLastVisiblePosition());
		assertEquals("r6", row(0).get("Time"));
		assertEquals("r25", row(19).get("Time"));
	}

	@Test
	public void pauseFreezesAndTheResumedTimeLeavesThePausedSpanOut() throws Exception {
		Host.press(up);
		Host.waitReal(300);
		Host.press(down);
		assertEquals("Start Clear", up.getText() + " " + down.getText());
		String frozen = time();
		Host.waitReal(2000);
		assertEquals(frozen, time());
		Host.press(up);
		Host.waitReal(400);
		assertEquals("Count Pause", up.getText() + " " + down.getText());
		// About 0.3 s before the pause plus 0.4 s after gives roughly 0.7 s; counting the 2 s
		// pause would give about 2.7 s, above the bound.
		assertTrue(time(), seconds() > 0.5 && seconds() < 2.0);
	}

	@Test
	public void clearZeroesTimeAndRows() throws Exception {
		Host.press(up);
		Host.press(up);
		// The first press of down pauses and the second, now labelled Clear, zeroes the time and
		// the rows.
		Host.press(down);
		Host.press(down);
		assertEquals("00 00 00 0", time());
		for (int i = 0; i < 20; i++) {
			assertEquals(ZERO, row(i).get("Time"));
		}
		assertEquals("Start Clear", up.getText() + " " + down.getText());
	}

	@Test
	public void clearBeforeAnyStartLeavesStartWorking() throws Exception {
		Host.press(down);
		assertEquals("00 00 00 0", time());
		Host.press(up);
		Host.waitReal(600);
		assertTrue(time(), seconds() >= 0.5);
	}

	@Test
	public void touchAndClickSetTheFocusedBackground() {
		Host.press(up);
		assertTrue(shows(up, R.drawable.time_countor_button_focuse));
		assertTrue(shows(down, R.drawable.time_countor_button_no_focuse));
		Host.press(down);
		assertTrue(shows(down, R.drawable.time_countor_button_focuse));
		assertTrue(shows(up, R.drawable.time_countor_button_no_focuse));
		Host.press(up);
		assertTrue(shows(up, R.drawable.time_countor_button_focuse));
		assertTrue(shows(down, R.drawable.time_countor_button_no_focuse));
		long now = SystemClock.uptimeMillis();
		up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(shows(up, R.drawable.time_countor_button_focuse));
		up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		assertTrue(shows(up, R.drawable.time_countor_button_no_focuse));
	}

	@Test
	public void keySoundPlaysOnEveryPressAndNotAfterRelease() {
		// A one-element array, so that the lambda can increase the count.
		int[] plays = {0};
		KeyMusic.mediaPlayer.setOnCompletionListener(player -> plays[0]++);
		Host.press(up);
		Host.press(up);
		Host.press(down);
		Host.press(down);
		assertEquals(4, plays[0]);
		// Host gives each sound 80 ms. Playing at 0 ms and again at 50 ms moves its end to 130 ms,
		// so by 100 ms no completion has been counted.
		KeyMusic.PlayMusic();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		KeyMusic.PlayMusic();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals("a press while the sound plays starts it again", 4, plays[0]);
		controller.pause().stop().destroy();
		assertNull(KeyMusic.mediaPlayer);
		// After destroy the player is null, and this call must not throw.
		KeyMusic.PlayMusic();
	}

	@Test
	public void volumeComesFromTheRingStreamOnlyOnceAContextIsStored() {
		screen.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		KeyMusic.myContext = null;
		// With a ring volume of 3, the expected gain is 3 divided by the ring stream's maximum.
		float gain = 3f / screen.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_RING);
		KeyMusic.createMusicInstance(screen);
		// The first call runs with no stored context and must not take the ring volume; the second
		// call finds the context stored by the first.
		assertNotEquals(gain, shadowOf(KeyMusic.mediaPlayer).getLeftVolume(), 0f);
		KeyMusic.createMusicInstance(screen);
		assertEquals(gain, shadowOf(KeyMusic.mediaPlayer).getLeftVolume(), 0f);
	}

	@Test
	public void timeAwayIsLeftOutOnceTimingStarted() throws Exception {
		// Leaving and coming back before any start must not add time to the first run.
		controller.pause();
		Host.waitReal(300);
		controller.resume();
		Host.press(up);
		Host.waitReal(300);
		controller.pause();
		Host.waitReal(2000);
		controller.resume();
		Host.waitReal(400);
		// 0.3 s before leaving plus 0.4 s after returning is about 0.7 s; the 2 s away must not
		// count.
		assertTrue(time(), seconds() > 0.5 && seconds() < 2.0);
		Host.press(down);
		String paused = time();
		controller.pause();
		Host.waitReal(1000);
		controller.resume();
		Host.waitReal(500);
		// While paused, leaving and coming back must not move the display.
		assertEquals(paused, time());
		Host.press(up);
		Host.waitReal(300);
		// The roughly 0.7 s already shown plus 0.3 s more gives about 1.0 s.
		assertTrue(time(), seconds() > 0.5 && seconds() < 2.0);
	}

	@Test
	public void afterLowMemoryTheNextStartRunsAgainAndBackStopsIt() throws Exception {
		screen.onLowMemory();
		controller.pause().resume();
		Host.press(up);
		Host.waitReal(400);
		// The first start after onLowMemory must still count up from zero.
		assertTrue("never started before", seconds() > 0);
		Host.press(up);
		Host.press(down);
		screen.onLowMemory();
		Host.waitReal(400);
		controller.pause().resume();
		Host.press(up);
		Host.waitReal(800);
		// After the restart, 0.8 s of running should land between 0.7 s and 3 s.
		assertTrue(time(), seconds() >= 0.7 && seconds() < 3.0);
		// The back key must stop the count: after 300 ms, the display stays fixed for the next 500
		// ms.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.waitReal(300);
		String stopped = time();
		Host.waitReal(500);
		assertEquals(stopped, time());
	}

	@Test
	public void adBannerIsPlacedAndClosedWithTheScreen() {
		ViewGroup main = screen.findViewById(R.id.MainLayout);
		assertTrue(hasAd(main));
		controller.pause().stop().destroy();
		// The banner is a direct child of the main layout reading "Ad", and destroying the screen
		// removes it.
		assertFalse(hasAd(main));
	}

	/**
	 * Only direct children are scanned, so a banner nested deeper is not found.
	 */
	private static boolean hasAd(ViewGroup layout) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof TextView && "Ad".contentEquals(((TextView) child).getText())) {
				return true;
			}
		}
		return false;
	}

	private boolean shows(View view, int drawable) {
		// Drawables from the same resource share one constant state, so comparing states
		// identifies the resource without comparing pixels.
		return view.getBackground().getConstantState() == screen.getDrawable(drawable).getConstantState();
	}

	private Map<?, ?> row(int index) {
		return (Map<?, ?>) ((ListView) screen.findViewById(R.id.LVRecodedList)).getAdapter().getItem(index);
	}

	private String time() {
		return Host.text(screen, R.id.TVShowTimeHour) + " " + Host.text(screen, R.id.TVShowTimeMinute) + " "
				+ Host.text(screen, R.id.TVShowTimeSecond) + " " + Host.text(screen, R.id.TVShowTimeMilli);
	}

	private double seconds() {
		// The last field is tenths of a second, so "00 01 02 5" gives 0 + 60 + 2 + 0.5 = 62.5.
		return Integer.parseInt(Host.text(screen, R.id.TVShowTimeHour)) * 3600
				+ Integer.parseInt(Host.text(screen, R.id.TVShowTimeMinute)) * 60
				+ Integer.parseInt(Host.text(screen, R.id.TVShowTimeSecond))
				+ Integer.parseInt(Host.text(screen, R.id.TVShowTimeMilli)) / 10.0;
	}
}
