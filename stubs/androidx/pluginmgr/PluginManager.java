/*
 * Stand-in for the outside plug-in library androidx.pluginmgr, which no registry here serves.
 * Its real work, loading a plug-in's dex into the process, can't run on the JVM: this one parses
 * the plug-in apk with the PackageManager and starts the plug-in's main activity by name.
 */
package androidx.pluginmgr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.pluginmgr.environment.PlugInfo;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public class PluginManager {
	private static PluginManager mSingleton = null;
	private final Context mContext;

	private PluginManager(Context context) {
		mContext = context;
	}

	public static synchronized void init(Context context) {
		if (mSingleton == null) {
			mSingleton = new PluginManager(context.getApplicationContext());
		}
	}

	public static PluginManager getSingleton() {
		return mSingleton;
	}

	/** Holds nothing between calls, so there is nothing to release. */
	public void exit() {
	}

	/** One PlugInfo for the apk, or none when it can't be parsed. */
	public synchronized Collection<PlugInfo> loadPlugin(File apk) {
		PackageInfo pi = mContext.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
		if (pi == null) {
			return Collections.emptyList();
		}
		PlugInfo plug = new PlugInfo();
		plug.packageInfo = pi;
		return Collections.singletonList(plug);
	}

	/** Points the intent at the plug-in's first declared activity and starts it. */
	public void startMainActivity(Context context, PlugInfo plug, Intent intent) {
		intent.setClassName(plug.getPackageName(), plug.packageInfo.activities[0].name);
		context.startActivity(intent);
	}
}
