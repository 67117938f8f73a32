/*
 * Tests the redial loop end to end under Robolectric. open stores a reject time, starts the app
 * through Host with a ready SIM and types NUMBER. Start/Stop then makes RedialService place
 * ACTION_CALL intents, which nextDial collects from the service's shadow. Entries written to the
 * call log decide whether the loop redials or stops. The tests check those decisions, the panel
 * colours and form lock while it runs, and that closing the screen mid-read does not crash the
 * loop. Any redial thread still running is joined after each test.
 */
package com.selrefen.autoredial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import phone.CallLogProvider;

/** Redialing, with the phone's call log played by the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RedialingTest {
	/**
	 * Typed in every test, so each dial must carry tel:555123.
	 */
	private static final String NUMBER = "555123";
	/**
	 * Kept so a test can destroy the screen while the loop is running.
	 */
	private ActivityController<? extends Activity> controller;

	/** The call log stand-in, whose reads wait until the test lets them go. */
	public static class HeldCallLog extends CallLogProvider {
		/**
		 * One-shot latches: reading opens at the first query and go releases it. Once go has
		 * opened, every later query passes without waiting.
		 */
		static final CountDownLatch reading = new CountDownLatch(1), go = new CountDownLatch(1);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Signals before blocking, so the test knows the loop is inside a read before it
			// destroys the screen.
			reading.countDown();
			try {
				go.await();
			} catch (InterruptedException e) {
				// query cannot throw checked exceptions, so the interrupt is wrapped.
				throw new IllegalStateException(e);
			}
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
	}

	@After
	public void waitOutRedialing() throws InterruptedException {
		// Stops a loop started by one test from dialing into the next.
		Host.joinCallThreads();
	}

	/** Opens the main screen with this reject time (as seek bar progress) and types the number. */
	private Activity open(int rejectProgress) throws Exception {
		// Written before Host.start, which resets the wrapper singleton, so the new screen reads
		// this value. commit makes the write synchronous.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(SharedPreferencesWrapper.REJECT_PROGRESS_KEY, rejectProgress).commit();
		controller = Host.start();
		Activity screen = controller.get();
		// Without a ready SIM, Start is refused with the SIM error, as the first test shows.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		((TextView) screen.findViewById(R.id.PhoneNumber)).setText(NUMBER);
		return screen;
	}

	private static void pressStartStop(Activity screen) {
		screen.findViewById(R.id.StartStop).performClick();
		// Runs the UI work posted by the click before the test checks the screen.
		Host.idle();
	}

	/** The next call that the service places, once it has placed it. */
	private static Intent nextDial() throws InterruptedException {
		// A one-element array lets the lambda keep the intent it polls for, since a lambda cannot
		// assign a captured local.
		Intent[] dial = new Intent[1];
		Host.idleUntil(() -> (dial[0] = shadowOf(Host.service).getNextStartedActivity()) != null);
		// idleUntil gives up quietly after at least 15 s of polling, so this is what turns a
		// missing dial into a failure.
		assertNotNull(dial[0]);
		return dial[0];
	}

	private static void awaitStopped(Activity screen) throws InterruptedException {
		int green = screen.getResources().getColor(R.color.selrefen_green);
		// Green on the top panel is the sign that the loop has ended; the stopped state must also
		// unlock the form.
		Host.idleUntil(() -> MainScreenTest.color(screen, R.id.topRL) == green);
		assertFormEnabled(screen, true);
		MainScreenTest.assertScreen(screen, R.color.selrefen_green, true);
	}

	private static void assertFormEnabled(Activity screen, boolean enabled) {
		assertEquals(enabled, screen.findViewById(R.id.PhoneNumber).isEnabled());
		assertEquals(enabled, screen.findViewById(R.id.SelectContactIV).isEnabled());
		assertEquals(enabled, screen.findViewById(R.id.settingsButton).isEnabled());
	}

	/** Logs a call as the phone's dialer does when it ends. */
	private static void logCall(Activity screen, String number, int type, int durationSeconds) {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, number);
		call.put(CallLog.Calls.TYPE, type);
		call.put(CallLog.Calls.DURATION, durationSeconds);
		// Dated now, so the entry is later than the dial it answers.
		call.put(CallLog.Calls.DATE, System.currentTimeMillis());
		screen.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
	}

	@Test
	public void airplaneModeOrASimThatIsNotReadyRefusesToStart() throws Exception {
		Activity screen = open(0);
		// Airplane mode is checked with a ready SIM and gives its own error.
		Settings.Global.putInt(screen.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		pressStartStop(screen);
		assertEquals(screen.getString(R.string.err_airplane), ShadowToast.getTextOfLatestToast());

		Settings.Global.putInt(screen.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		// With airplane mode off, an absent SIM gives the SIM error instead.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		pressStartStop(screen);
		assertEquals(screen.getString(R.string.err_sim), ShadowToast.getTextOfLatestToast());

		// Neither refusal turns the screen red or places a call.
		MainScreenTest.assertScreen(screen, R.color.selrefen_green, true);
		assertNull(shadowOf(Host.service).getNextStartedActivity());
	}

	@Test
	public void startDialsWithTheSpeakerOnUntilAnAnsweredCallStopsIt() throws Exception {
		Activity screen = open(0);
		pressStartStop(screen);
		Intent dial = nextDial();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals(Uri.parse("tel:" + NUMBER), dial.getData());
		// While the loop runs, both panels are red and Start/Stop stays enabled so it can stop the
		// loop. The number, picture and settings are locked.
		MainScreenTest.assertScreen(screen, R.color.selrefen_red, true);
		assertFormEnabled(screen, false);
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		// The speaker is switched on asynchronously, so it is polled for.
		Host.idleUntil(audio::isSpeakerphoneOn);
		assertTrue(audio.isSpeakerphoneOn());

		// An outgoing 30 s call to NUMBER counts as answered and ends the loop.
		logCall(screen, NUMBER, CallLog.Calls.OUTGOING_TYPE, 30);
		awaitStopped(screen);
	}

	@Test
	public void callsThatWereNotAnsweredDoNotStopItFiveSilentPollsRedialAndAStopByHandDialsNoMore() throws Exception {
		Activity screen = open(0);
		pressStartStop(screen);
		nextDial();
		// A call to another number does not stop the loop. The next dial must come at least 8 s
		// later, so redialing is not immediate.
		logCall(screen, "555999", CallLog.Calls.OUTGOING_TYPE, 30);
		long started = System.currentTimeMillis();
		assertEquals(Uri.parse("tel:" + NUMBER), nextDial().getData());
		assertTrue(System.currentTimeMillis() - started >= 8000);
		// An incoming call from NUMBER does not stop it either, and neither does the outgoing 0 s
		// call after it.
		logCall(screen, NUMBER, CallLog.Calls.INCOMING_TYPE, 30);
		nextDial();
		logCall(screen, NUMBER, CallLog.Calls.OUTGOING_TYPE, 0);
		nextDial();
		MainScreenTest.assertScreen(screen, R.color.selrefen_red, true);

		// Pressing Start/Stop while red stops the loop by hand. Once its threads are joined, no
		// further dial may have been placed.
		pressStartStop(screen);
		awaitStopped(screen);
		Host.joinCallThreads();
		assertNull(shadowOf(Host.service).getNextStartedActivity());
	}

	@Test
	public void aCallAnsweredWhileTheScreenClosesDoesNotCrashTheRedialLoop() throws Exception {
		Activity screen = open(0);
		// Replaces the call log Host registered with one whose reads block. The new log starts
		// empty, and inserts into it are not held.
		Robolectric.setupContentProvider(HeldCallLog.class, "call_log");
		pressStartStop(screen);
		nextDial();
		logCall(screen, NUMBER, CallLog.Calls.OUTGOING_TYPE, 30);
		Throwable[] crash = new Throwable[1];
		// Catches exceptions thrown on any thread, the redial thread included, which would
		// otherwise go unnoticed.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			// Waits until the loop is inside a call log read, then destroys the screen before
			// releasing that read, so the loop resumes against a screen that is gone.
			HeldCallLog.reading.await();
			controller.destroy();
			Host.idle();
			HeldCallLog.go.countDown();
			Host.joinCallThreads();
		} finally {
			// Restored even when the test fails, so later tests keep the usual handler.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertNull(crash[0]);
	}

	@Test
	public void aCallThatEndsWithinTheRejectTimeStopsIt() throws Exception {
		// Progress 500 gives a 45 s reject time. No call is logged, yet the loop must still stop.
		Activity screen = open(500);
		pressStartStop(screen);
		nextDial();
		awaitStopped(screen);
	}

	@Test
	public void afterAnAnsweredCallEndsWithinTheRejectTimeStartStopStartsAgain() throws Exception {
		Activity screen = open(500);
		pressStartStop(screen);
		nextDial();
		// An answered 3 s call, within the 45 s reject time, stops the loop.
		logCall(screen, NUMBER, CallLog.Calls.OUTGOING_TYPE, 3);
		awaitStopped(screen);
		// The old thread must be gone and its final UI work run before the second start, so the
		// two runs do not mix.
		Host.joinCallThreads();
		Host.idle();

		pressStartStop(screen);
		MainScreenTest.assertScreen(screen, R.color.selrefen_red, true);
		assertEquals(Uri.parse("tel:" + NUMBER), nextDial().getData());
		// Stops the second loop so the join after the test does not have to wait it out.
		pressStartStop(screen);
	}
}
