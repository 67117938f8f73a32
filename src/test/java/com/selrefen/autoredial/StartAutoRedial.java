package com.selrefen.autoredial;

import android.app.Activity;
import android.app.Notification;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens AutoRedial under Robolectric, its host here, and prints what the main screen
 * shows. Run it with: mvn -q test -Dtest=StartAutoRedial
 */
@RunWith(RobolectricTestRunner.class)
public class StartAutoRedial {
	@Test
	public void start() throws Exception {
		Activity screen = Host.start().get();
		Notification notification = shadowOf(Host.service).getLastForegroundNotification();
		System.out.println("Contact: " + Host.text(screen, R.id.ContactNameTV));
		System.out.println("Number: " + Host.text(screen, R.id.PhoneNumber));
		System.out.println("Hint: " + (screen.findViewById(R.id.clickHereTV).getVisibility() == View.VISIBLE
				? Host.text(screen, R.id.clickHereTV) : "(hidden)"));
		System.out.println("Start button: " + (screen.findViewById(R.id.StartStop).isEnabled() ? "enabled" : "disabled"));
		System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
