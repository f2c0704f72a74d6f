/*
 * Runs the app start once by hand and prints the result instead of asserting, so it passes even
 * when no plug-in was started.
 */
package com.gardetia.v5.sharpsz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as the host would: launches the launcher activity Restart,
 * waits for the launcher's worker thread and prints the intent that started the plug-in.
 * Run: mvn -B test -Dtest=Launch -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setup() runs the full create, start and resume cycle, unlike the create() alone used by
		// the other tests.
		WorkerThreads.joinAfter(() -> Robolectric.buildActivity(Restart.class).setup());
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		// started is null when nothing was started, and the check keeps the print from throwing.
		System.out.println("Started plug-in: " + started + " extras=" + (started == null ? null : started.getExtras()));
	}
}
