/*
 * Started service that downloads one zip archive and unpacks it on external storage. onCreate
 * starts a HandlerThread and builds a progress notification with a custom progress-bar layout.
 * onStartCommand stores the URL from the "downloadUrl" extra in a field and queues a message
 * carrying the startId. On the worker thread, ServiceHandler resets the progress bar, runs
 * downloadFile to write tmp.zip, unzip it and record a cache flag, then shows a completion notice
 * 2 s later and calls stopSelf.
 */
package com.solvalix.photoshake.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.widget.RemoteViews;

import com.solvalix.photoshake.config.IapDownloadCacheInfo;
import com.solvalix.util.zip.ZipUtil;
import com.blundell.test.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends Service {

	private static final int MAX_PROGRESS = 100;
	private static final String DOCUMENT_VIEW_STATE_PREFERENCES = "DjvuDocumentViewState";
	private static final String TAG = "DOWNLOAD-SERVICE";
	/**
	 * Static flag that is true from onCreate until onDestroy, so other code can tell whether an
	 * instance is alive.
	 */
	public static boolean serviceState = false;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;// handles start requests on the worker thread
	/**
	 * Notification Manager Object
	 */
	private NotificationManager mNM;
	String downloadUrl;
	SharedPreferences preferences;
	/**
	 * The progress notification is always posted and cancelled under this id.
	 */
	int notification_id = 19172439;
	int progress_notification_id = 29172439;
	private IapDownloadCacheInfo iCacheInfo;
	
	/** Cached instance of the notification */
	private Notification progressnotification = null;
	/**
	 * Is not used here, but is the Android callback for services. (Here used to
	 * return null)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onCreate() {
		// Notification Manager
		serviceState = true;
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Start requests are handled one at a time, in order, on this thread's looper.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", 1);
		thread.start();
		// Get the HandlerThread's Looper and use it for our Handler
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		Intent notificationIntent = new Intent();
		/**
		 * Create a notification
		 */
		progressnotification = new Notification(
				android.R.drawable.stat_sys_download,
				getString(R.string.new_resources_downloading),
				System.currentTimeMillis());

		PendingIntent contentIntent = PendingIntent.getActivity(
				getBaseContext(), 0, notificationIntent,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		
		progressnotification.setLatestEventInfo(this,
				getString(R.string.download_finish),
				getString(com.blundell.test.R.string.app_name), contentIntent);
		
		// This custom layout holds the progress bar pb that downloadFile updates.
		progressnotification.contentView = new RemoteViews(getPackageName(),
				com.raldefen.android.mlc.R.layout.notification_send_progress_layout);
		iCacheInfo = new IapDownloadCacheInfo(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		if (intent != null) {
			Bundle extra = intent.getExtras();
			
			if(extra != null) {
				String downloadUrl = extra.getString("downloadUrl");
				Log.d(TAG, "url:" + downloadUrl);
				// The URL is kept in a shared field, not in the message, so the worker uses
				// whatever URL was stored last when it handles a message. A start with no extras
				// keeps the previous value.
				this.downloadUrl = downloadUrl;
			}
		}
		
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);

		// With START_STICKY the system may restart the service with a null intent. A new instance
		// then has no URL, new URL(null) throws, and downloadFile returns false.
		return START_STICKY;
	}


	@Override
	public void onDestroy() {
		Log.d(TAG, "SERVICE-DESTROY");
		serviceState = false;
	}
	
	/**
	 * Uses the URL from the most recent start request that had extras.
	 */
	public boolean downloadFile(String fileName) {
		return downloadFile(downloadUrl, fileName);
	}
	
	void showNotification(String body, String title) {
		CharSequence text = body;

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(com.blundell.test.R.drawable.icon,
				text,
				System.currentTimeMillis());
		
		// Auto-cancel removes this notice when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent();

		PendingIntent contentIntent = PendingIntent.getActivity(
				getBaseContext(), 0, notificationIntent,
				Intent.FLAG_ACTIVITY_NEW_TASK);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, title, text, contentIntent);

		// Send the notification.
		mNM.notify(com.blundell.test.R.string.app_name, notification);
	}

	/**
	 * DownloadFile
	 * @param fileURL from Url
	 * @param fileName where located
	 * @return whether it was downloaded and unpacked
	 */
	public boolean downloadFile(String fileURL, String fileName) {
		StatFs stat_fs = new StatFs(
				Environment.getExternalStorageDirectory().getPath());
		// Free bytes divided by 1048576 gives MiB; for example, 2,000,000 free blocks of 4096
		// bytes give 7812.5.
		double MB_Available = (stat_fs.getAvailableBlocks() * (double) stat_fs
				.getBlockSize()) / 1048576;
		Log.d(TAG, "MB:" + MB_Available);
		try {
			File root = new File(Environment.getExternalStorageDirectory()
					+ "/.FotoShakeRes/.res");
			if (root.exists() == false || root.isDirectory() == false)
				root.mkdirs();

			Log.d(TAG, "CURRENT PATH:" + root.getPath());
			URL url = new URL(fileURL);
			URLConnection conection = url.openConnection();
			conection.connect();
			int filelength = conection.getContentLength();
			// Integer division floors the size: 5,500,000 bytes gives 5. If the server sends no
			// length, getContentLength returns -1, the size becomes 0, and the space check only
			// fails when free space is 0 or less.
			int FILE_SIZE = filelength / 1048576;
			Log.d(TAG, "FILESIZE:" + FILE_SIZE);
			// When space is short, a warning notice replaces the progress notice and the method
			// returns false without downloading.
			if (MB_Available <= FILE_SIZE) {
				showNotification("Warning", "内存不足");
				mNM.cancel(notification_id);
			} else {
				FileOutputStream f = new FileOutputStream(new File(root.getPath(), fileName));
				InputStream in = conection.getInputStream();
				byte[] buffer = new byte[1024];
				int len1 = 0;
				final int[] total = { 0 };
				int nextProgressStep = 20;
				while ((len1 = in.read(buffer)) > 0) {
					f.write(buffer, 0, len1);
					total[0] += len1;
					// update the progress bar in steps of 20 percent
					if ((total[0] * 100L) / filelength > nextProgressStep
							&& nextProgressStep < MAX_PROGRESS) {
						// Updates happen only when progress passes the next 20% step. With 1000
						// bytes, passing 210 bytes (21%) updates the bar and moves the step to 40,
						// so there are at most five updates. The 100L keeps the product in long
						// arithmetic, so files over about 21 MB don't overflow. With a length of
						// -1 the percentage is negative and no update occurs.
						progressnotification.contentView.setProgressBar(com.raldefen.android.mlc.R.id.pb,
								MAX_PROGRESS, (int) ((total[0] * 100L) / filelength),
								false);
						mNM.notify(notification_id, progressnotification);
						nextProgressStep += 20;
					}
				}
				f.close();
				in.close();

				// Forces the bar to full, since the stepped updates may stop short of 100.
				progressnotification.contentView.setProgressBar(com.raldefen.android.mlc.R.id.pb, MAX_PROGRESS, MAX_PROGRESS, false);
				mNM.notify(notification_id, progressnotification);
				Log.d(TAG, "CURRENT PATH AGAIN:" + root.getPath());
				File file = new File(root.getPath(), fileName);
				// The archive is unpacked into the same directory the zip was written to.
				ZipUtil.upZipFile(file, root.getPath());
				// The flag is saved only after both download and unzip finish without an
				// exception.
				if(iCacheInfo != null) iCacheInfo.saveBoolean("iap-photoshake-background-downloaded", true);
				return true;
			}
		} catch (Exception e) {
			// Any failure, whether URL, network, file or unzip, leads to false.
			Log.d(TAG, "Downloader:" + e.getMessage());
		}
		return false;
	}

	/**
	 * Service handler running on the worker thread
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every request writes the same tmp.zip, replacing the previous archive.
			String downloadedFileName = "tmp.zip";
			progressnotification.contentView.setProgressBar(com.raldefen.android.mlc.R.id.pb, DownloadService.MAX_PROGRESS, 0, false);
			mNM.notify(notification_id, progressnotification);
			final boolean done = downloadFile(downloadedFileName);
			// The runnable runs on this worker looper 2 s later, leaving the final progress
			// visible before it is cancelled and the completion notice, if any, appears.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					mNM.cancel(notification_id);
					if (done) showNotification(getString(R.string.download_finish), getString(com.blundell.test.R.string.app_name));
				}
			}, 2000);
			// stopSelf(startId) stops the service only if no later start request has arrived since
			// this one.
			stopSelf(msg.arg1);
		}
	}
}
