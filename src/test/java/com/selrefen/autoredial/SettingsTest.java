/*
 * Tests the settings screen's seek bars. It covers the static progress-to-number mapping, the
 * labels shown for saved values, saving through the preferences wrapper when a drag ends, and how
 * a zero redial time affects the main screen once the settings return RESULT_OK. Redial threads
 * started here are joined after each test.
 */
package com.selrefen.autoredial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void waitOutRedialing() throws InterruptedException {
		Host.joinCallThreads();
	}

	@Test
	public void progressMapsToMinutesAndSecondsWithZeroAsOff() {
		// Worked points: progress 0 to 16 gives 0, 17 gives 1, 500 gives 45 and 1000 gives 120.
		assertEquals(0, SettingsActivity.getNumberFromProgress(0));
		assertEquals(0, SettingsActivity.getNumberFromProgress(16));
		assertEquals(1, SettingsActivity.getNumberFromProgress(17));
		assertEquals(45, SettingsActivity.getNumberFromProgress(500));
		assertEquals(120, SettingsActivity.getNumberFromProgress(1000));
	}

	@Test
	public void savedBarsComeBackToTheMainScreenAsItsTimings() throws Exception {
		Activity main = Host.start().get();
		main.findViewById(R.id.settingsButton).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
		// With nothing saved, the redial bar shows 45 min, and the reject bar shows off, which is
		// its label for 0.
		assertEquals("45 min", Host.text(settings, R.id.redialTVtime));
		assertEquals("off", Host.text(settings, R.id.rejectTVtime));

		SeekBar redial = (SeekBar) settings.findViewById(R.id.redialSeekBar);
		SeekBar reject = (SeekBar) settings.findViewById(R.id.rejectSeekBar);
		// setProgress updates the labels through the change listener. The test then calls
		// onStopTrackingTouch directly, as a finished drag would, before reading the saved values.
		redial.setProgress(0);
		reject.setProgress(500);
		assertEquals("0 min", Host.text(settings, R.id.redialTVtime));
		assertEquals("45 s", Host.text(settings, R.id.rejectTVtime));
		((SeekBar.OnSeekBarChangeListener) settings).onStopTrackingTouch(reject);
		// One stop-tracking call on the reject bar is enough for both bars' values to be saved.
		SharedPreferencesWrapper prefs = SharedPreferencesWrapper.getInstance(settings);
		assertEquals(0, prefs.getRedialProgress());
		assertEquals(500, prefs.getRejectProgress());

		settings.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// No data intent is passed, so the main screen can only take the new timings from
		// preferences.
		shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);

		// A redial time of 0 min ends redialing at the service's first poll.
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		((TextView) main.findViewById(R.id.PhoneNumber)).setText("555123");
		main.findViewById(R.id.StartStop).performClick();
		Host.idle();
		// The loop starts red, and once its thread has been joined the screen returns to green.
		MainScreenTest.assertScreen(main, R.color.selrefen_red, true);
		Host.joinCallThreads();
		Host.idle();
		MainScreenTest.assertScreen(main, R.color.selrefen_green, true);
	}
}
