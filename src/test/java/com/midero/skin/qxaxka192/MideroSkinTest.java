package com.midero.skin.qxaxka192;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Window;
import android.widget.Button;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MideroSkinTest {
	private static final String APK_URL = "http://127.0.0.1:8089/launcher.apk";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Not a real package; it is only compared byte for byte with the downloaded file.
	 */
	private final byte[] apk = "launcher package bytes".getBytes(StandardCharsets.UTF_8);
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Named launcher.apk so the server serves it at the path in APK_URL.
		File file = new File(Files.createTempDirectory("server").toFile(), "launcher.apk");
		Files.write(file.toPath(), apk);
		server = UpdateServer.start(file, "2.0", 8089);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		// stop(0) closes at once, freeing port 8089 for the next test's server.
		server.stop(0);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 250 times at 20 ms, about 5 s, then continues anyway, so a stuck condition
		// fails the assertions instead of hanging.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		// Runs tasks posted to the main looper from other threads, such as the service's
		// finishDownload.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Midero_skin_wuActivity startWithDescriptor() throws InterruptedException {
		Midero_skin_wuActivity activity = Robolectric.setupActivity(Midero_skin_wuActivity.class);
		// Relies on mDownloadInfo existing right after setup; its url is filled once the
		// descriptor has been read.
		await(() -> activity.mDownloadInfo.getUrl() != null);
		return activity;
	}

	private void installLauncher() {
		ComponentName launcher = new ComponentName("com.midero.launcher", "com.midero.launcher.Launcher");
		// A MAIN/LAUNCHER activity in the shadow package manager makes the launcher look
		// installed.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
	}

	private Button downloadButton(Midero_skin_wuActivity activity) {
		return activity.findViewById(R.id.DownloadBtn);
	}

	@Test
	public void startWithoutLauncherShowsDownloadButtonAndReadsDescriptor() throws Exception {
		Midero_skin_wuActivity activity = startWithDescriptor();
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(app.getString(R.string.download_launcher), downloadButton(activity).getText().toString());
		assertEquals(APK_URL, activity.mDownloadInfo.getUrl());
	}

	@Test
	public void startWithLauncherAsksToStartIt() {
		installLauncher();
		Midero_skin_wuActivity activity = Robolectric.setupActivity(Midero_skin_wuActivity.class);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.launcher_start_hint), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.midero.launcher", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadButtonStartsDownloadServiceWithUrl() throws Exception {
		Midero_skin_wuActivity activity = startWithDescriptor();
		downloadButton(activity).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		assertEquals(APK_URL, started.getStringExtra("url"));
	}

	@Test
	public void downloadButtonChecksNetworkStorageAndStaleService() throws Exception {
		Midero_skin_wuActivity activity = startWithDescriptor();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, DownloadService.class);
		// Reporting DownloadService as running makes the click show download_fail_hint, stop the
		// service and start it again.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(running));
		downloadButton(activity).performClick();
		assertEquals(app.getString(R.string.download_fail_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// This pops the queued start, so the final assertNull covers both later clicks.
		assertEquals(APK_URL, shadowOf(app).getNextStartedService().getStringExtra("url"));

		// Later clicks reuse the same activity; unmounted storage with the network still up gives
		// SDCARD_Unconnected.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		downloadButton(activity).performClick();
		assertEquals(app.getString(R.string.SDCARD_Unconnected), ShadowToast.getTextOfLatestToast());

		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// With no network info for either type, the Network_Unconnected toast is expected even
		// though storage is still unmounted, so the network is checked first.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		downloadButton(activity).performClick();
		assertEquals(app.getString(R.string.Network_Unconnected), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void resumeAfterInstallRelabelsButton() throws Exception {
		// No launcher is present at setup; installing it afterwards and resuming must relabel the
		// button, so the check is repeated on resume.
		ActivityController<Midero_skin_wuActivity> controller = Robolectric.buildActivity(Midero_skin_wuActivity.class).setup();
		installLauncher();
		controller.pause().resume();
		assertEquals(app.getString(R.string.start_launcher), downloadButton(controller.get()).getText().toString());
	}

	@Test
	public void resumeAndPauseReachStatService() {
		Robolectric.buildActivity(Midero_skin_wuActivity.class).setup().pause();
		String name = Midero_skin_wuActivity.class.getName();
		// Entries come from the StatService stub's Log.d calls, in call order.
		assertEquals("onResume " + name, ShadowLog.getLogsForTag("StatService").get(0).msg);
		assertEquals("onPause " + name, ShadowLog.getLogsForTag("StatService").get(1).msg);
	}

	@Test
	public void downloadServiceSavesFileAndOpensInstaller() throws Exception {
		Intent intent = new Intent(app, DownloadService.class).putExtra("url", APK_URL);
		// startCommand(0, 1) runs onStartCommand, which starts the download thread.
		ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		// Once the thread has ended, await's idle runs the posted finishDownload.
		await(() -> !DownloadService.isDownloadThreadAlive());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file path comes from the installer intent's file Uri.
		assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void downloadServiceReportsFailure() throws Exception {
		// No such path exists on the server, so it answers 404 and the service must report
		// failure.
		Intent intent = new Intent(app, DownloadService.class).putExtra("url", "http://127.0.0.1:8089/missing.apk");
		ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		await(() -> !DownloadService.isDownloadThreadAlive());
		assertEquals(app.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void getUpdataInfoReadsTagsInAnyOrder() throws Exception {
		// Tags come out of the usual order plus an unknown extra tag, and only the url is checked.
		String xml = "<info><description>d</description><extra>x</extra><url>http://host/a.apk</url><version>3</version></info>";
		UpdataInfo info = Midero_skin_wuActivity.getUpdataInfo(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals("http://host/a.apk", info.getUrl());
	}
}
