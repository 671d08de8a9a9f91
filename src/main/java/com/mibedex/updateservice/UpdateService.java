/*
 * Runs a background service that, on each start request, collects device status and, when
 * conditions allow, asks each registered Downloader whether its app has an update. It downloads
 * the update and posts a notification that opens the package installer. Each pass runs on a
 * dedicated handler thread while holding a partial wake lock, and the service stops itself when
 * the pass ends. Registered downloaders and the statuses already notified are stored as JSON
 * arrays in shared preferences. They are loaded in onCreate and saved whenever they change and on
 * destroy, so one notification is not repeated across restarts. Bound clients in the same process
 * register apps, reset state and set a repeating hourly alarm.
 */
package com.mibedex.updateservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.mibedex.tinylauncher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {
	private static final String LOG_TAG = "UpdateService";

	/**
	 * Lets in-process clients get the service object itself and call register, reset, setAlarm or
	 * checkOnce on it directly.
	 */
	public class LocalBinder extends Binder {
		public UpdateService getService() {
			return UpdateService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Synchronized because register/reset can be called by bound clients on the main thread while
	 * the handler thread iterates. The pass iterates a copy; register, reset and saveData hold the
	 * service's lock, as do the methods that read or change mNotifiedUpdateStatus.
	 */
	private final List<Downloader> mDownloaders = Collections
			.synchronizedList(new ArrayList<Downloader>(1));

	/**
	 * Gives the inner handler class a way to reach the service, since inside it `this` is the
	 * handler.
	 */
	private final UpdateService self = this;

	/**
	 * Statuses that have already produced a notification, persisted under
	 * PREF_KEY_NOTIFIED_STATUS_JSON and checked to suppress repeats.
	 */
	private final ArrayList<UpdateStatus> mNotifiedUpdateStatus = new ArrayList<UpdateStatus>(1);
	private static final String PREF_KEY_NOTIFIED_STATUS_JSON = "notified_status_json";

	/**
	 * One hour: 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static final int ALARM_WAKE_UP_INTERVAL_IN_MS = 60 * 60 * 1000;

	private StatusCollector mStatusCollector = new StatusCollector(this);
	private static final String PREF_KEY_UPDATE_SERVICE = "update_service";
	private static final String PREF_KEY_REGISTERED_APP_JSON = "registered_app_json";
	/**
	 * Volatile because they are assigned in onCreate on the main thread and read by checkOnce from
	 * other threads.
	 */
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;

	private volatile PowerManager.WakeLock mWakeLock = null;

	@Override
	public void onCreate() {
		Log.v(LOG_TAG, "onCreate");
		super.onCreate();

		HandlerThread thread = new HandlerThread(LOG_TAG);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		// Restores persisted state before any pass can run, since passes are only queued after the
		// handler exists.
		loadData();
	}

	/**
	 * Queues an empty message; the message content is ignored and the whole pass runs in
	 * handleMessage on the worker thread. Repeated calls queue separate, sequential passes.
	 */
	public void checkOnce() {
		Message msg = mServiceHandler.obtainMessage();
		mServiceHandler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(LOG_TAG, "onStartCommand");
		checkOnce();
		// If the process is killed, the service is not recreated until someone starts it again.
		return START_NOT_STICKY;
	}

	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.v(LOG_TAG, "HandleMessage");
			Log.v(LOG_TAG, "update service id:" + self.hashCode());
			// Keeps the CPU awake for the pass. The lock is reference-counted, so this acquire
			// must be matched by the release below.
			getLock(self).acquire();

			Log.v(LOG_TAG, "count of downloaders:" + mDownloaders.size());
			mStatusCollector.collect();
			if (mStatusCollector.shouldCheckUpdate()) {
				// Iterates a snapshot so that register or reset on another thread cannot disturb
				// the loop.
				for (Downloader downloader : new ArrayList<Downloader>(mDownloaders)) {
					UpdateStatus status = downloader.checkUpdateStatus(mStatusCollector);
					// A status equal to one already notified is skipped; compare() on a null
					// status returns false, so null reaches the next check.
					if (!self.notificationIsDuplicated(status)) {
						if (status != null && status.shouldUpdate()) {
							// A status is recorded only after a successful download, so a failed
							// download is tried again on a later pass.
							if (downloader.download()) {
								notifyUpdate(status, downloader.getInstallPath());
								self.addNotifiedUpdateStatus(status);
							}
						}
					}
				}
			} else {
				Log.v(LOG_TAG, "not ready to check update");
			}

			getLock(self).release();
			// Ends the started service after every pass; bound clients keep it alive until they
			// unbind.
			stopSelf();
		}

		/**
		 * Builds a notification whose tap opens the downloaded file as an Android package archive
		 * in a new task.
		 */
		private void notifyUpdate(UpdateStatus status, String apkInstallationPath) {
			// Notify
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// Setup intent to be opened when user tap the notification
			Intent intent = new Intent(Intent.ACTION_VIEW);
			File packageFile = new File(apkInstallationPath);
			intent.setDataAndType(Uri.fromFile(packageFile), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(self, 0, intent, 0);

			String notifyTitle = getString(R.string.update_notification_title, status.getApplicationName());
			String notifyText;
			if (status.getDownloadMethod().equals("zsync")) {
				// Takes two-thirds of the file size in megabytes as the saving to show; a 30 MB
				// file gives 20.0.
				double savedMegaBytes = packageFile.length() / 1024.0 / 1024.0 / 3 * 2;
				notifyText = getString(R.string.update_notification_desc_zsync, savedMegaBytes);
			} else {
				notifyText = getString(R.string.update_notification_desc_normal);
			}

			Notification.Builder notificationBuilder =
					new Notification.Builder(self)
					.setContentIntent(pendingIntent)
					.setContentTitle(notifyTitle)
					.setContentText(notifyText);
			notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_home);

			Notification notification;
			// On API level 16 and below getNotification() is used, and build() is used above that.
			if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				notification = notificationBuilder.getNotification();
			} else {
				notification = notificationBuilder.build();
			}
			// Always uses id 0, so each new update notification replaces the previous one.
			notificationManager.notify(0, notification);
		}

	}

	/**
	 * Returns true if any stored status matches under UpdateStatus.compare(). Holds the service
	 * lock, which guards mNotifiedUpdateStatus.
	 */
	public synchronized boolean notificationIsDuplicated(UpdateStatus status) {
		for (UpdateStatus updateStatus : mNotifiedUpdateStatus) {
			boolean duplicated = updateStatus.compare(status);
			if (duplicated) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Persists immediately so the record survives the service being stopped.
	 */
	public synchronized void addNotifiedUpdateStatus(UpdateStatus status) {
		mNotifiedUpdateStatus.add(status);
		saveData();
	}

	@Override
	public void onDestroy() {
		Log.v(LOG_TAG, "onDestroy");
		saveData();
		// Ends the handler thread; messages still queued are not run.
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(LOG_TAG, "onBind");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(LOG_TAG, "onUnbind");
		// Returning false means onRebind is not called for later binds.
		return false;
	}

	/**
	 * Serializes both lists into one preferences file and commits. Objects whose toJsonObject()
	 * returns null are skipped. Synchronized so the lists are not changed while being read.
	 */
	private synchronized void saveData() {
		SharedPreferences sharedPref = getSharedPreferences(PREF_KEY_UPDATE_SERVICE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		JSONArray registered_app_array = new JSONArray();
		for (Downloader downloader : mDownloaders) {
			JSONObject obj = downloader.toJsonObject();
			if (obj != null) {
				registered_app_array.put(obj);
			}
		}

		Log.v(LOG_TAG, "SaveData:" + registered_app_array.toString());
		editor.putString(PREF_KEY_REGISTERED_APP_JSON, registered_app_array.toString());

		JSONArray notified_status_array = new JSONArray();
		for (UpdateStatus status : mNotifiedUpdateStatus) {
			JSONObject obj = status.toJsonObject();
			if (obj != null) {
				notified_status_array.put(obj);
			}
		}
		editor.putString(PREF_KEY_NOTIFIED_STATUS_JSON, notified_status_array.toString());

		// commit() writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Rebuilds both lists from preferences; "[]" is the default when a key was never saved. A
	 * parse error stops that list at the failing element and keeps the entries already added.
	 */
	private void loadData() {
		SharedPreferences sharedPref = getSharedPreferences(PREF_KEY_UPDATE_SERVICE,
				Context.MODE_PRIVATE);

		String registered_app_json = sharedPref.getString(PREF_KEY_REGISTERED_APP_JSON, "[]");

		mDownloaders.clear();
		try {
			Log.v(LOG_TAG, "LoadData:" + registered_app_json);
			JSONArray array = new JSONArray(registered_app_json);

			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				Downloader downloader = Downloader.getDownloader(obj, getAssets());
				if (downloader != null) {
					// Goes through addDownloader so that duplicate package entries in stored data
					// collapse to the last one.
					addDownloader(downloader);
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Fail to load registered app data", e);
		}

		String notified_status_json = sharedPref.getString(PREF_KEY_NOTIFIED_STATUS_JSON, "[]");
		mNotifiedUpdateStatus.clear();

		try {
			JSONArray array = new JSONArray(notified_status_json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				UpdateStatus status = UpdateStatus.getUpdateStatus(obj);
				if (status != null) {
					mNotifiedUpdateStatus.add(status);
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Fail to load notified status data", e);
		}

	}

	/**
	 * Schedules AlarmReceiver to fire about every hour, first about an hour from now, waking the
	 * device. Inexact repeating lets the system batch alarms.
	 */
	public void setAlarm() {
		Log.v(LOG_TAG, "setAlarm()");
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, AlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);

		am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + ALARM_WAKE_UP_INTERVAL_IN_MS,
				ALARM_WAKE_UP_INTERVAL_IN_MS, pi);
	}

	/**
	 * Builds an equal PendingIntent, which is what AlarmManager matches to cancel the alarm set by
	 * setAlarm.
	 */
	private void cancelAlarm() {
		Intent intent = new Intent(this, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	/**
	 * Lazily creates a single partial wake lock and returns that same object on every call;
	 * synchronized so concurrent first calls do not create two.
	 */
	private synchronized PowerManager.WakeLock getLock(Context context)
	{
		if (mWakeLock == null)
		{
			PowerManager mgr =
					(PowerManager) context.getSystemService(Context.POWER_SERVICE);

			mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"com.mibedex.updateservice");
			mWakeLock.setReferenceCounted(true);
		}

		return(mWakeLock);
	}

	/**
	 * Starts the service, which queues one pass through onStartCommand.
	 */
	public static void startJobAwake(Context context) {
		Intent serviceIntent = new Intent(context, UpdateService.class);
		context.startService(serviceIntent);
	}

	/**
	 * Drops all registrations and notification history, stops the hourly alarm, and saves the
	 * now-empty lists.
	 */
	public synchronized void reset() {
		mDownloaders.clear();
		mNotifiedUpdateStatus.clear();

		cancelAlarm();

		saveData();
	}

	/**
	 * Replaces any existing downloader for the same package with a new one, then persists the
	 * list.
	 */
	public synchronized void register(String packageName, String applicationName, int versionCode, String appDatadir) {
		Log.v(LOG_TAG, "register:" + packageName);
		removeDownloaderForPackage(packageName);

		Downloader downloader = new Downloader(packageName, applicationName, versionCode, appDatadir, getAssets());
		mDownloaders.add(downloader);
		saveData();
	}

	/**
	 * Collects matches first and removes them afterwards, so the list is not changed while being
	 * iterated. Stopping at the first match relies on register and addDownloader keeping at most
	 * one downloader per package.
	 */
	private void removeDownloaderForPackage(String packageName) {
		ArrayList<Downloader> downloadersToRemove = new ArrayList<Downloader>(0);

		for (Downloader downloader : mDownloaders) {
			if (downloader.getPackageName().compareTo(packageName) == 0) {
				downloadersToRemove.add(downloader);
				break;
			}
		}

		for (Downloader downloader : downloadersToRemove) {
			mDownloaders.remove(downloader);
		}
	}

	/**
	 * Keeps the one-downloader-per-package rule used by removeDownloaderForPackage.
	 */
	private void addDownloader(Downloader downloader) {
		removeDownloaderForPackage(downloader.getPackageName());
		mDownloaders.add(downloader);
	}
}
