/*
 * Fetches the "url" extra on a background thread into external storage, updating one ongoing
 * progress notification, then posts to the main looper to cancel it, open the package installer on
 * the file or toast a failure, and stop itself. The latest thread sits in a static field that
 * isDownloadThreadAlive polls, and isCurrentServiceRunning asks ActivityManager whether this class
 * is among the running services.
 */
package com.midero.skin.qxaxka192;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads the launcher at the extra "url" to external storage, then hands the file to the package installer. */
public class DownloadService extends Service {

	private static final int NOTIFICATION_ID = 1;
	/**
	 * Static and overwritten by each start command, so it outlives the service instance and
	 * reports only on the latest download.
	 */
	private static Thread sDownloadThread;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private NotificationManager mNotificationManager;

	public static boolean isDownloadThreadAlive() {
		Thread thread = sDownloadThread;
		return thread != null && thread.isAlive();
	}

	public static boolean isCurrentServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (DownloadService.class.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set before the thread starts, since showProgress on that thread and finishDownload both
		// use it.
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		final String url = intent.getStringExtra("url");
		sDownloadThread = new Thread() {
			@Override
			public void run() {
				File file = null;
				try {
					file = download(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final File downloaded = file;
				// Posted to the main looper because the toast, startActivity and stopSelf belong
				// on the main thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						finishDownload(downloaded);
					}
				});
			}
		};
		sDownloadThread.start();
		return START_NOT_STICKY;
	}

	/** On the main thread: opens the installer on the downloaded file, or tells of the failure when there is none. */
	private void finishDownload(File file) {
		mNotificationManager.cancel(NOTIFICATION_ID);
		if (file != null) {
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// Needed because the installer is started from a Service context, not an Activity.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		} else {
			Toast.makeText(this, getString(R.string.download_fail), Toast.LENGTH_LONG).show();
		}
		stopSelf();
	}

	private File download(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		try {
			// This is -1 when the server sends no length, and the percent then stays 0.
			long total = conn.getContentLength();
			// For example, ".../launcher.apk" gives launcher.apk in the storage root, and an
			// existing file of that name is truncated.
			String name = Uri.parse(path).getLastPathSegment();
			File file = new File(Environment.getExternalStorageDirectory(), name);
			// For a status of 400 or above this throws before the output file is created.
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				long start = System.currentTimeMillis();
				// Starting at -1 makes the first chunk always update the notification.
				int shown = -1;
				int count;
				showProgress(0, 0);
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					// Long arithmetic: with total 200000 and done 8192, this gives 819200 / 200000
					// = 4.
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != shown) {
						shown = percent;
						// At least 1 ms, so the speed never divides by zero.
						long millis = Math.max(1, System.currentTimeMillis() - start);
						// Converts bytes to KB/s: 102400 bytes after 500 ms gives 102400000 / 1024
						// / 500 = 200.
						showProgress(percent, done * 1000 / 1024 / millis);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return file;
		} finally {
			conn.disconnect();
		}
	}

	private void showProgress(int percent, long kilobytesPerSecond) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.update);
		views.setProgressBar(R.update_id.pbDownload, 100, percent, false);
		views.setTextViewText(R.update_id.tvProcess, percent + "%");
		views.setTextViewText(R.update_id.tvSpeed, kilobytesPerSecond + " KB/s");
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContent(views)
				.setOngoing(true)
				.build();
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
}
