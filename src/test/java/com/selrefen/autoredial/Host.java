package com.selrefen.autoredial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import phone.CallLogProvider;
import phone.ContactsProvider;

/**
 * Android's part under Robolectric, shared by the start and the tests: registers the stand-ins
 * for the phone's providers, hands the real RedialService's binder to bindService and starts the
 * activity that the manifest declares as launcher.
 */
final class Host {
	static RedialService service;

	static ActivityController<? extends Activity> start() throws Exception {
		// The wrapper is a static singleton; a new test brings a new Application and new preferences.
		Field instance = SharedPreferencesWrapper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);

		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, RedialService.class);
		service = Robolectric.buildService(RedialService.class, bind).create().get();
		IBinder binder = service.onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		idle();
		return controller;
	}

	/** The text that a TextView (or an EditText) of this screen shows. */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until done holds, for results such as a CursorLoader's that come from another thread. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	/**
	 * Waits out every redial loop, which ends one poll after it is told to stop; one still running
	 * after a few polls is stopped, so that no test leaves it behind.
	 */
	static void joinCallThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof RedialService.CallThread) {
				thread.join(5000);
				((RedialService.CallThread) thread).terminate();
				thread.join();
			}
		}
	}
}
