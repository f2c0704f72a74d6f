/*
 * Stand-in for the outside plug-in library androidx.pluginmgr, which no registry here serves:
 * a loaded plug-in apk, described by its parsed PackageInfo.
 */
package androidx.pluginmgr.environment;

import android.content.pm.PackageInfo;

public class PlugInfo {
	public PackageInfo packageInfo;

	public String getPackageName() {
		return packageInfo.packageName;
	}
}
