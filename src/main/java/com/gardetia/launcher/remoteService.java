/*
 * Loads a plug-in apk in this service's process when the service is bound, then hands back a bare
 * Binder whatever the load did. The apk's full path is the two extras joined as they stand, so a
 * missing extra puts "null" into the path.
 */
package com.gardetia.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.pluginmgr.PluginManager;
import androidx.pluginmgr.environment.PlugInfo;

import java.io.File;

/**
 * Runs in the ":remote" process and loads the plug-in apk that GardetiaApplication names in the
 * bind intent: "remoteService.load.apkpath" (a folder ending in a separator) plus
 * "remoteService.load.apkfile".
 */
public class remoteService extends Service {
	private static final String TAG = "remoteService";

	@Override
	public IBinder onBind(Intent intent) {
		String apkfile = intent.getStringExtra("remoteService.load.apkfile");
		String apkpath = intent.getStringExtra("remoteService.load.apkpath");
		Log.e(TAG, "remoteService onBind " + apkpath + apkfile);
		try {
			PluginManager.init(getApplicationContext());
			// init builds the manager only once, so repeated binds reuse it. An empty result from
			// loadPlugin makes next() throw, and the catch below logs that like any other load
			// failure.
			PlugInfo plug = PluginManager.getSingleton().loadPlugin(new File(apkpath + apkfile)).iterator().next();
			Log.e(TAG, "remoteService loadPlugin " + apkfile + " " + plug.getPackageName());
		} catch (Exception e) {
			Log.e(TAG, "remoteService loadPlugin error " + apkfile + " " + e);
		}
		// Returned even after a failed load, so the bind still succeeds for the caller.
		return new Binder();
	}
}
