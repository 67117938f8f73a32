/*
 * Tests the main screen's idle states under Robolectric. The hint, the colours of the two panels
 * and whether Start is enabled follow whether the number field is empty. A typed number comes back
 * on the next launch, and binding the redial service posts an ongoing notification. The helpers
 * color, assertScreen and hintShown are also used by the contact, redialing and settings tests.
 */
package com.selrefen.autoredial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static int color(Activity screen, int viewId) {
		// The cast throws if the view's background is any drawable other than a plain colour.
		return ((ColorDrawable) screen.findViewById(viewId).getBackground()).getColor();
	}

	static void assertScreen(Activity screen, int colorRes, boolean startEnabled) {
		// Resolves the colour resource to the ARGB int that ColorDrawable.getColor reports, so the
		// two compare directly.
		int expected = screen.getResources().getColor(colorRes);
		assertEquals(expected, color(screen, R.id.topRL));
		assertEquals(expected, color(screen, R.id.StartStopRL));
		assertEquals(startEnabled, screen.findViewById(R.id.StartStop).isEnabled());
	}

	static boolean hintShown(Activity screen) {
		return screen.findViewById(R.id.clickHereTV).getVisibility() == View.VISIBLE;
	}

	@Test
	public void opensWithHintAndStartDisabledWhenNothingIsSaved() throws Exception {
		Activity screen = Host.start().get();
		assertTrue(hintShown(screen));
		assertScreen(screen, R.color.selrefen_light_gray, false);
		assertEquals("", ((EditText) screen.findViewById(R.id.PhoneNumber)).getText().toString());
	}

	@Test
	public void typingANumberEnablesStartAndEmptyingItDisablesStart() throws Exception {
		Activity screen = Host.start().get();
		EditText number = (EditText) screen.findViewById(R.id.PhoneNumber);

		number.setText("123456789");
		assertScreen(screen, R.color.selrefen_green, true);
		assertFalse(hintShown(screen));

		number.setText("");
		assertScreen(screen, R.color.selrefen_light_gray, false);
		assertTrue(hintShown(screen));
	}

	@Test
	public void theLastNumberComesBackOnTheNextCreate() throws Exception {
		// The controller is kept so the first screen can be taken through pause, stop and destroy
		// before the second start. Both starts share the test's Application, so its preferences
		// carry the number across.
		ActivityController<? extends Activity> first = Host.start();
		((EditText) first.get().findViewById(R.id.PhoneNumber)).setText("555123");
		first.pause().stop().destroy();

		Activity screen = Host.start().get();
		assertEquals("555123", ((EditText) screen.findViewById(R.id.PhoneNumber)).getText().toString());
		// A restored number has no contact attached, so the name keeps its default text.
		assertEquals("Contact", ((TextView) screen.findViewById(R.id.ContactNameTV)).getText().toString());
		assertFalse(hintShown(screen));
		assertScreen(screen, R.color.selrefen_green, true);
	}

	@Test
	public void bindingPostsTheOngoingNotificationThatOpensTheMainScreen() throws Exception {
		Activity screen = Host.start().get();
		Notification notification = shadowOf(Host.service).getLastForegroundNotification();
		// FLAG_ONGOING_EVENT is the flag Android sets on foreground-service notifications that
		// stay while the service runs.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(screen.getString(R.string.return_to_app),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent is a PendingIntent, so its target is read through the intent its
		// shadow saved.
		assertEquals(AutoRedial.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
