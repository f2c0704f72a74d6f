/*
 * Robolectric tests of the application as a whole: its receivers for the restart, lobby, load and
 * payment actions, the launcher path that copies the bundled plug-in or prefers a patch, and the
 * binding of remoteService. Any step that may start a com.gardetia thread goes through
 * WorkerThreads.joinAfter, and then the main looper is idled. That way started activities and
 * services are recorded before the asserts read them.
 */
package com.gardetia.v5.sharpsz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.gardetia.launcher.remoteService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GardetiaApplicationTest {
	/**
	 * Short form of the component the plug-in stub starts: the launcher apk's package and its
	 * first declared activity.
	 */
	private static final String PLUGIN = "com.gardetia.launcher.common/.MainActivity";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs queued main-looper work such as broadcast delivery, which Robolectric does not run at
	 * the moment of sending.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sending and idling inside joinAfter makes sure threads started by a receiver finish before
	 * the caller checks what was started.
	 */
	private void broadcast(Intent intent) throws InterruptedException {
		WorkerThreads.joinAfter(() -> {
			app.sendBroadcast(intent);
			idle();
		});
	}

	/**
	 * Creating Restart runs its onCreate, which starts the launcher. The idle after the join runs
	 * main-looper work queued while those threads ran.
	 */
	private void launchRestart(Intent intent) throws InterruptedException {
		WorkerThreads.joinAfter(() -> Robolectric.buildActivity(Restart.class, intent).create());
		idle();
	}

	/**
	 * Each getNext call removes one entry, so the empty loops drain both queues. Afterwards the
	 * next read sees only what happens after this point.
	 */
	private void clearStarted() {
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		while (shadowOf(app).getNextStartedService() != null) {
		}
	}

	/**
	 * Ends with a separator, matching the apkpath extra that the rebind check expects.
	 */
	private String updateDir() {
		return app.getFilesDir().getAbsolutePath() + File.separator + "Update" + File.separator;
	}

	/**
	 * makeDirs creates only the Update folder, not the file. The bundled launcher apk is then
	 * copied and renamed to the lobby file name, so the lobby plug-in parses as the launcher's
	 * package.
	 */
	private void placeLobbyPlugin() {
		Utility.makeDirs(updateDir() + "gardetia-club-javapatch.apk");
		assertTrue(Utility.copyAssetData(app, "gardetia-launcher-common.apk", app.getFilesDir().getPath()));
		assertTrue(new File(app.getFilesDir(), "gardetia-launcher-common.apk").renameTo(new File(updateDir(), "gardetia-club-javapatch.apk")));
	}

	/**
	 * Matches a substring of any line logged under the tag during the test, including earlier
	 * ones.
	 */
	private boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startRegistersPaymentServerAndRequestReceiver() {
		// Relies on the application's onCreate, which Robolectric runs before each test, having
		// registered all five actions.
		for (String action : new String[] {"Gardetia_Request_Restart_Application", "Gardetia_Request_Start_Yundonghui",
				"Gardetia_Request_Load_Yundonghui", "Gardetia_Request_Payment", "Gardetia_Reply_Payment"}) {
			assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
		}
	}

	@Test
	public void startSkipsMainProcessSetupWhenProcessIsNotListed() {
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		// With an empty process list, the second onCreate must register no further receiver, so
		// the count stays as it was.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
		app.onCreate();
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
	}

	@Test
	public void paymentRequestReachesAppListenerAndReplyReachesOnlyOnReply() {
		// At this point only the receiver the application registered at start exists, and its log
		// line proves the request reached it.
		app.sendBroadcast(new Intent("Gardetia_Request_Payment").putExtra("goodsid", "G-100"));
		idle();
		assertTrue(logged("GardetiaApplication", "GardetiaApplication RequestPayment goodsid=G-100"));

		List<String> calls = new ArrayList<String>();
		new JPaymentManager(app).GetPaymentReceiver(new JPaymentManager.JPaymentListener() {
			@Override
			public void onRequestPayment(JPaymentManager.JPaymentOrder data) {
				calls.add("request " + data.m_GoodsId);
			}

			@Override
			public void onReplyPayment(JPaymentManager.JPaymentOrder data) {
				calls.add("reply " + data.m_GoodsId);
			}
		}).StartServer();
		// Two receivers now hear the reply, and the test listener must record exactly one
		// onReplyPayment call and no request.
		app.sendBroadcast(new Intent("Gardetia_Reply_Payment").putExtra("goodsid", "G-200"));
		idle();
		assertEquals("[reply G-200]", calls.toString());
	}

	@Test
	public void restartRequestStartsRestartWhichStartsLauncherAgain() throws Exception {
		// A first launch followed by clearStarted empties the queues, so the next started activity
		// is the one caused by the restart broadcast.
		launchRestart(null);
		clearStarted();
		broadcast(new Intent("Gardetia_Request_Restart_Application"));
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(Restart.class.getName(), restart.getComponent().getClassName());
		// The broadcast starts Restart from outside an activity, where Android requires NEW_TASK.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Relaunching with that same intent must reach the launcher plug-in again.
		launchRestart(restart);
		assertEquals(PLUGIN, shadowOf(app).getNextStartedActivity().getComponent().flattenToShortString());
	}

	@Test
	public void startYundonghuiStartsLobbyPluginOnlyWhenItsApkIsThere() throws Exception {
		// With no apk in Update, nothing starts and the path lookup logs its error.
		broadcast(new Intent("Gardetia_Request_Start_Yundonghui"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(logged("GardetiaApplication", "GetPluginApkPath error not exists"));

		placeLobbyPlugin();
		broadcast(new Intent("Gardetia_Request_Start_Yundonghui"));
		Intent started = shadowOf(app).getNextStartedActivity();
		// Same component as the launcher, because the placed lobby file is the launcher apk
		// renamed.
		assertEquals(PLUGIN, started.getComponent().flattenToShortString());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void loadYundonghuiIsReceivedAndStartsNothing() throws Exception {
		// The app's receiver only logs the load action; it starts neither an activity nor a
		// service.
		broadcast(new Intent("Gardetia_Request_Load_Yundonghui"));
		assertTrue(logged("GardetiaApplication", "action=Gardetia_Request_Load_Yundonghui"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void launcherCopiesBundledPluginAndPassesCallerExtrasWithItsVersion() throws Exception {
		// The caller's extras go through, but CommonVersion is replaced: the caller's 99 comes out
		// as 7, the launcher's own value.
		launchRestart(new Intent().putExtra("from", "tv").putExtra("CommonVersion", 99));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PLUGIN, started.getComponent().flattenToShortString());
		assertEquals("tv", started.getStringExtra("from"));
		assertEquals(7, started.getIntExtra("CommonVersion", -1));
		// The bundled apk is copied into the files folder on the way.
		assertTrue(new File(app.getFilesDir(), "gardetia-launcher-common.apk").isFile());
	}

	@Test
	public void launcherPrefersPatchAndStartsNothingWhenItIsNoApk() throws Exception {
		File patch = new File(app.getFilesDir(), "Patch2/Common/gardetia-launcher-common.apk");
		Utility.makeDirs(patch.getPath());
		// A file at Patch2/Common is used instead of the bundled apk. Text cannot be parsed as an
		// apk, so no activity starts and the bundled copy is never made.
		Files.writeString(patch.toPath(), "not an apk");
		launchRestart(null);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(new File(app.getFilesDir(), "gardetia-launcher-common.apk").exists());
	}

	@Test
	public void remoteServiceLoadsBoundPluginAndIsBoundAgainAfterDisconnect() throws Exception {
		placeLobbyPlugin();
		// StartLobbyActivity binds remoteService, and the bind intent is read back through
		// getNextStartedService.
		WorkerThreads.joinAfter(() -> GardetiaApplication.StartLobbyActivity(app));
		idle();
		Intent bind = shadowOf(app).getNextStartedService();
		assertEquals(remoteService.class.getName(), bind.getComponent().getClassName());
		// onBind is called directly on a built service to run the load.
		IBinder binder = Robolectric.buildService(remoteService.class, bind).create().get().onBind(bind);
		assertNotNull(binder);
		// The log joins the file name with the parsed package name, showing that the renamed apk
		// loaded as the launcher plug-in.
		assertTrue(logged("remoteService", "gardetia-club-javapatch.apk com.gardetia.launcher.common"));

		clearStarted();
		List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
		// Disconnecting the latest connection must make the app bind again with the same file and
		// folder extras.
		connections.get(connections.size() - 1).onServiceDisconnected(bind.getComponent());
		Intent rebind = shadowOf(app).getNextStartedService();
		assertEquals("gardetia-club-javapatch.apk", rebind.getStringExtra("remoteService.load.apkfile"));
		assertEquals(updateDir(), rebind.getStringExtra("remoteService.load.apkpath"));
	}

	@Test
	public void remoteServiceWithoutApkLogsFailureAndStillBinds() {
		// The apk was never placed here, so the load fails inside onBind and is logged, yet a
		// Binder is still returned.
		Intent bind = new Intent(app, remoteService.class)
				.putExtra("remoteService.load.apkfile", "gardetia-club-javapatch.apk")
				.putExtra("remoteService.load.apkpath", updateDir());
		assertNotNull(Robolectric.buildService(remoteService.class, bind).create().get().onBind(bind));
		assertTrue(logged("remoteService", "loadPlugin error gardetia-club-javapatch.apk"));
	}
}
