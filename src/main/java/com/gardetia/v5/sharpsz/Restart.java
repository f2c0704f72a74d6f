/*
 * Activity that only calls GardetiaApplication.StartLauncherActivity and then finishes, so it
 * never shows a screen of its own.
 */
package com.gardetia.v5.sharpsz;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * The app's launcher activity, also started again by GardetiaApplication after a restart
 * request: it starts the launcher plug-in and finishes.
 */
public class Restart extends Activity {
	private static final String TAG = "Restart";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "Restart onCreate");
		GardetiaApplication.StartLauncherActivity(this);
		// Finishing at once keeps this activity off the back stack.
		finish();
	}
}
