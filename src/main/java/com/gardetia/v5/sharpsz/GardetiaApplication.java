/*
 * Sets up this app's main process and starts plugin APKs. In the main process only, onCreate
 * starts a payment receiver server and registers a receiver for three custom broadcast actions.
 * StartLauncherActivity and StartLobbyActivity each record an APK name and directory in static
 * fields, rebind the shared remote service with them as extras, and initialise PluginManager. Each
 * then loads the APK on a new thread and starts its main activity. When the remote service
 * disconnects, the shared connection rebinds it with whichever APK was recorded last, using the
 * context saved in mApplication.
 */
package com.gardetia.v5.sharpsz;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;

import androidx.pluginmgr.PluginManager;
import androidx.pluginmgr.environment.PlugInfo;

import com.gardetia.launcher.remoteService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class GardetiaApplication extends Application {
	private static final String TAG = "GardetiaApplication";
	/**
	 * Created only in the main process, so it stays null in any other process of the app.
	 */
	private JPaymentManager mPaymentManager = null;
	private JPaymentManager.JPaymentListener mPaymentListener = null;
	private BroadcastReceiver mBroadcastReceiver;
	private String mProcessName;
	/**
	 * Assigned only in the main process's onCreate and read by the disconnect callback to rebind
	 * the service.
	 */
	private static Context mApplication = null;
	private static Thread mLobbyApkThread = null;
	/**
	 * Written by the lobby thread while holding mLobbyLock, after a plugin loads, and read only
	 * for logging.
	 */
	private static String mLobbyPackageName = "";
	/**
	 * Lets only one lobby thread at a time load and start its plugin when StartLobbyActivity is
	 * called again before an earlier thread ends.
	 */
	private static final Object mLobbyLock = new Object();
	/**
	 * The APK name and directory last sent to the remote service; each Start method overwrites
	 * them, and the disconnect callback reuses them.
	 */
	private static String mPluginApkDexFile = "";
	private static String mPluginApkDexPath = "";
	/**
	 * One connection object is shared by both Start methods, so unbinding it before each bind
	 * replaces any earlier binding.
	 */
	private static ServiceConnection RemoteServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e(TAG, "remoteService bind Connected");
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "remoteService bind Disconnected");
			// Rebind so the remote service comes back with the last plugin apk
			Intent serverintent = new Intent(mApplication, remoteService.class);
			// These extra keys match the ones both Start methods put on their bind intents.
			serverintent.putExtra("remoteService.load.apkfile", mPluginApkDexFile);
			serverintent.putExtra("remoteService.load.apkpath", mPluginApkDexPath);
			mApplication.getApplicationContext().bindService(serverintent, RemoteServiceConnection, Context.BIND_AUTO_CREATE);
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "Application onCreate " + this.toString());
		
		// The payment server and broadcast receiver are set up only in the main process, whose
		// name equals the package name. Other processes of this app, and one missing from the
		// process list, skip them.
		mProcessName = Utility.getProcessName(this, android.os.Process.myPid());
		if (getPackageName().equalsIgnoreCase(mProcessName)) {
			mApplication = this;
			
			mPaymentManager = new JPaymentManager(this);
			mPaymentListener = new JPaymentManager.JPaymentListener(){
				@Override
				public void onRequestPayment(JPaymentManager.JPaymentOrder data) {
					// Only logs the goods id; the reply callback below does nothing.
					if(mPaymentManager!=null && mPaymentListener != null) {
						Log.e(TAG, TAG + " RequestPayment goodsid=" + data.m_GoodsId);
					}
				}
				
				@Override
				public void onReplyPayment(JPaymentManager.JPaymentOrder data) {
				}
			};
			
			// The listener must exist before the receiver is fetched with it, and the server is
			// started straight away.
			mPaymentManager.GetPaymentReceiver(mPaymentListener).StartServer();
			
	        mBroadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action != null) {
						Log.e(TAG, TAG + " onReceive broadcast action=" + action);
						// PluginManager is shut down before the Restart activity is launched.
						if (action.equals("Gardetia_Request_Restart_Application")) {
							PluginManager.getSingleton().exit();
							Intent activityintent = new Intent();
							activityintent.setClass(GardetiaApplication.this, Restart.class);
							// Starting an activity from a non-activity context needs
							// FLAG_ACTIVITY_NEW_TASK.
							activityintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(activityintent);
						}
						else if (action.equals("Gardetia_Request_Load_Yundonghui")) {
							// Nothing to do for this action
						}
						else if (action.equals("Gardetia_Request_Start_Yundonghui")) {
							StartLobbyActivity(GardetiaApplication.this);
						}
					}
				}
	        };
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("Gardetia_Request_Restart_Application"); 
	        intentFilter.addAction("Gardetia_Request_Start_Yundonghui"); 
	        intentFilter.addAction("Gardetia_Request_Load_Yundonghui"); 
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
	        	// From TIRAMISU on, the receiver is registered with RECEIVER_NOT_EXPORTED, so
	        	// broadcasts from other apps do not reach it.
	        	this.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	        } else {
	        	this.registerReceiver(mBroadcastReceiver, intentFilter);
	        }
        }
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		Log.e(TAG, "Application onConfigurationChanged uiMode=" + newConfig.uiMode);
	}
	
	/**
	 * Uses the Patch2/Common copy of the launcher APK if it exists, and otherwise copies the one
	 * bundled in assets. The caller's intent extras plus a CommonVersion value are passed to the
	 * plugin.
	 */
	public static void StartLauncherActivity(Activity activity) {
		mPluginApkDexFile = "gardetia-launcher-common.apk";
		mPluginApkDexPath = activity.getFilesDir().getAbsolutePath() + File.separator + "Patch2" + File.separator + "Common" + File.separator;
		Intent serverintent = new Intent(activity.getApplicationContext(), remoteService.class);
		serverintent.putExtra("remoteService.load.apkfile", mPluginApkDexFile);
		serverintent.putExtra("remoteService.load.apkpath", mPluginApkDexPath);
		try {
			// Unbinding a connection that is not bound throws, which the catch absorbs, so the
			// first call still goes on to bind.
			activity.getApplicationContext().unbindService(RemoteServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();			
		}
		try {
			activity.getApplicationContext().bindService(serverintent, RemoteServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		// Initialises PluginManager before the thread below calls getSingleton.
		PluginManager.init(activity.getApplicationContext());
		Log.e(TAG, "StartLauncherActivity 1");
		new Thread() {
			public void run() {
				try {
					Log.e(TAG, "StartLauncherActivity 2");
					String PluginApkName = "gardetia-launcher-common.apk";
					String PatchApkPath = activity.getFilesDir().getAbsolutePath() + File.separator + "Patch2" + File.separator + "Common" + File.separator + PluginApkName;
					File patchFile = new File(PatchApkPath);
					if (!patchFile.exists() || patchFile.isDirectory()) {
						// No patched plugin yet: fall back to the copy bundled in assets
						Log.e(TAG, "GetPluginApkPath " + "copyAssetData " + PluginApkName);
						patchFile = new File(activity.getFilesDir().getAbsolutePath() + File.separator + PluginApkName);
						// The asset is written to a .tmp file first and then renamed, so the final
						// name never holds a half-written copy.
						File patchFileTmp = new File(activity.getFilesDir().getAbsolutePath() + File.separator + PluginApkName + ".tmp");
					    FileOutputStream os = new FileOutputStream(patchFileTmp);
					    InputStream is = activity.getAssets().open(PluginApkName);
					    byte[] buf = new byte[10240];
						while(true) {
							int count = is.read(buf);
							// read returns -1 at end of stream, which ends the loop.
							if (count <= 0) break;
							os.write(buf, 0, count);
						}
						os.close();
						is.close();
						patchFileTmp.renameTo(patchFile);
						patchFile.setReadable(true);
						patchFile.setWritable(true);
					}
					Log.e(TAG, "StartLauncherActivity 3");
					PluginManager mgr = PluginManager.getSingleton();
					// Only the first plugin in the loaded collection is started; an empty
					// collection throws and is caught below.
					PlugInfo plug = mgr.loadPlugin(patchFile).iterator().next();
					Log.e(TAG, "StartLauncherActivity 4");
					
					// Stays 0 if the archive's package info cannot be read.
					int versioncode = 0;
					try {
						PackageInfo pi = activity.getPackageManager().getPackageArchiveInfo(patchFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
						if (pi!=null) {
							versioncode = pi.versionCode;
						}
					} catch (Exception e) {
					}
					
					Intent intent = new Intent();
					if (activity.getIntent()!=null) {
						if (activity.getIntent().getExtras()!=null) {
							intent.putExtras(activity.getIntent().getExtras());
						}
					}
					// CommonVersion is added after the copied extras, so it replaces any extra of
					// the same name.
					intent.putExtra("CommonVersion", versioncode);
					
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mgr.startMainActivity(activity, plug, intent);
					
					Log.e(TAG, "StartLauncherActivity end");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Loads the lobby APK only from the Update directory, with no asset fallback. It is also
	 * triggered by the start broadcast.
	 */
	public static void StartLobbyActivity(Context context) {
		mPluginApkDexFile = "gardetia-club-javapatch.apk";
		mPluginApkDexPath = context.getFilesDir().getAbsolutePath() + File.separator + "Update" + File.separator;
		Intent serverintent = new Intent(context.getApplicationContext(), remoteService.class);
		serverintent.putExtra("remoteService.load.apkfile", mPluginApkDexFile);
		serverintent.putExtra("remoteService.load.apkpath", mPluginApkDexPath);
		try {
			context.getApplicationContext().unbindService(RemoteServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();			
		}
		try {
			context.getApplicationContext().bindService(serverintent, RemoteServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();			
		}
		Log.e(TAG, "StartLobbyActivity ");
		PluginManager.init(context.getApplicationContext());
		mLobbyApkThread = new Thread() {
			public void run() {
				String PluginApkName = "gardetia-club-javapatch.apk";
				String PluginApkPath = context.getFilesDir().getAbsolutePath()
						+ File.separator + "Update" + File.separator + PluginApkName;
				File patchFile = new File(PluginApkPath);
				// A missing file, or a directory with that name, only gets a log line and nothing
				// is started.
				if (patchFile.exists() && !patchFile.isDirectory()) {
					synchronized(mLobbyLock) {
						try {
							Log.e(TAG, "GetPluginApkPath " + PluginApkName + " " + mLobbyPackageName);
							PluginManager mgr = PluginManager.getSingleton();
							PlugInfo plug = mgr.loadPlugin(patchFile).iterator().next();
							mLobbyPackageName = plug.getPackageName();
							Log.e(TAG, "StartLobbyActivity GetPluginApkInfo " + plug);
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mgr.startMainActivity(context, plug, intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.e(TAG, "GetPluginApkPath " + PluginApkName + " " + mLobbyPackageName);
					}
				} else {
					Log.e(TAG, "GetPluginApkPath error not exists " + PluginApkName + " " + mLobbyPackageName);
				}
			}
		};
		mLobbyApkThread.start();
	}
}
