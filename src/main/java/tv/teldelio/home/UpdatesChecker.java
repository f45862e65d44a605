/*
 * Checks for a system update and app updates, then downloads them and finishes them off.
 * startServiceDelayed and startServiceNow set a repeating wake-up alarm that fires
 * UpdateCheckerReceiver, which in turn runs doWakefulWork here. doWakefulWork fetches an
 * UpdateBean and passes its system update URL to startSystemUpdate and its app list to
 * startAppUpdate. Both look up the Downloader record for each item. Missing or failed downloads
 * are queued again, and in-progress ones start DownloadStatusNotifier. Finished ones are
 * completed: the system file is renamed and broadcast, and apps are handed to ApkInstallService.
 */
package tv.teldelio.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

import tv.teldelio.home.dao.Download;
import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.data.UpdateBean;
import tv.teldelio.home.data.UpdateBean.App;
import tv.teldelio.home.db.DatabaseLoader;
import tv.teldelio.home.download.Downloader;
import tv.teldelio.home.download.Downloader.DOWNLOAD_STATUS;
import tv.teldelio.home.utils.Utils;
import tv.teldelio.home.utils.WakefulIntentService;

@EService
public class UpdatesChecker extends WakefulIntentService {

	/**
	 * Also passed to the superclass constructor as the worker's name.
	 */
	private static final String		TAG						= "bluestacksHome";

	private static final boolean	DBG						= true;

	@Pref
	MyPrefs_						mPrefs;

	/**
	 * First alarm fires two minutes after startServiceDelayed; later alarms repeat every
	 * mIntervalDelay (six hours).
	 */
	private static long				mInitialDelay			= TimeUnit.MINUTES.toMillis(2);

	private static long				mIntervalDelay			= TimeUnit.HOURS.toMillis(6);

	public UpdatesChecker() {
		super(TAG);
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		try {
			// When Utils.isBluestacksHome is true, nothing is checked; startService also schedules
			// no alarm in that case.
			if (Utils.isBluestacksHome(getApplicationContext())) {
				Log.w(TAG, "No need to check.");
			}

			else if (!Utils.isNetworkConnected(getApplicationContext())) {
				Log.w(TAG, "No network connection. Skipping check.");
			}

			else {
				UpdateBean update = Utils.getUpdatesData(mPrefs, getApplicationContext());

				// A null UpdateBean skips both the system and the app branch without raising an
				// error.
				if (update == null || !update.isSystemUpdateAvailable()) {
					if (DBG) {
						Log.d(TAG, "No system update.");
					}
				}
				else {
					startSystemUpdate(update.getSystemUpdateUpdateUrl());
				}

				// This check does not depend on the system update branch, so one pass can handle
				// both kinds of update.
				if (update != null && update.isAppUpdatesAvailable()) {
					startAppUpdate(update.getApps());
				}
				else {
					if (DBG) {
						Log.d(TAG, "No app updates.");
					}
				}
			}
		} catch (Throwable t) {
			// Catching Throwable keeps any failure, including bad status strings or paths, from
			// escaping the worker; the next alarm tries again.
			Log.e(TAG, "Failed in checking for update", t);
		}
	}

	public void startSystemUpdate(String updateUrl) {
		// Download update if not downloaded
		Download updateDownload = Downloader.getInstance(getApplicationContext()).checkUpdateDownloadStatus(updateUrl);
		// No record, or a failed record, means the update URL is queued for download again.
		if (updateDownload == null || Downloader.hasDownloadFailed(updateDownload)) {
			// Add to download queue
			Log.d(TAG, "Queuing update to download " + updateUrl);
			Downloader.getInstance(getApplicationContext()).enqueueUpdate(updateUrl);
		}

		else if (Downloader.hasDownloadCompleted(updateDownload)) {
			// The flag is a nullable Boolean, and null counts as not yet notified.
			if (updateDownload.getUpdateNotificationRaised() != null && updateDownload.getUpdateNotificationRaised()) {
				Log.d(TAG, "Already downloaded and notified this download " + updateUrl);
				return;
			}
			else {
				Log.d(TAG, "Update download complete " + updateDownload.getDownloadedUri());

				// Final file name is the downloaded path without its trailing "_..." part
				File tempUpdateFile = new File(updateDownload.getDownloadedUri());
				// The final name drops everything from the last underscore on; for example,
				// ".../update_42" becomes ".../update". A path with no underscore makes substring
				// throw, which ends the pass.
				String updateFileName = tempUpdateFile.getAbsolutePath().substring(0, tempUpdateFile.getAbsolutePath().lastIndexOf('_'));
				File updateFile = new File(updateFileName);

				// renameTo can fail when the target already exists, so any older file at the final
				// name is removed first.
				if (updateFile.exists()) {
					updateFile.delete();
				}

				Log.d(TAG, "Renaming update " + tempUpdateFile.getName() + " to " + updateFile.getName());
				boolean done = tempUpdateFile.renameTo(updateFile);
				if (done) {
					Log.d(TAG, "Raise broadcast update file");

					Intent updateNotifyIntent = new Intent("tv.teldelio.UPDATE_DOWNLOADED");
					getApplicationContext().sendBroadcast(updateNotifyIntent);

					// Saving the flag makes later runs return early at the check above instead of
					// broadcasting again.
					updateDownload.setUpdateNotificationRaised(true);
					DatabaseLoader.getDaoSession(getApplicationContext()).getDownloadDao().update(updateDownload);
				}
				else {
					Log.d(TAG, "FAILED to rename update " + tempUpdateFile.getName() + " to " + updateFile.getName() + " Deleting db entry");
					// Deleting the record and rescheduling with no delay makes the next run find
					// no record and queue the update again.
					DatabaseLoader.getDaoSession(getApplicationContext()).getDownloadDao().delete(updateDownload);
					UpdatesChecker_.startServiceNow(getApplicationContext());
				}
				Log.d(TAG, "Update download Status: " + updateDownload.getStatus());
			}
		}
		else {
			// Any other status is treated as still downloading, and the notifier service is
			// started to track it.
			DownloadStatusNotifier.startNotifierService(getApplicationContext());
		}
	}

	private void startAppUpdate(List<UpdateBean.App> apps) {
		// The list passed in is changed in place, so the loop below sees only apps still needing
		// an update.
		filterInstalledApps(apps);
		for (App app : apps) {
			// If the network drops partway through, the remaining apps wait for the next alarm.
			if (!Utils.isNetworkConnected(getApplicationContext())) {
				break;
			}

			// A status is parsed with DOWNLOAD_STATUS.valueOf; an unknown string throws and ends
			// the whole pass.
			Download download = Downloader.getInstance(getApplicationContext()).getAppDownloadState(app);

			// If no downloads found or previous downloads failed
			if (download == null || download.getStatus() == null || DOWNLOAD_STATUS.valueOf(download.getStatus()) == DOWNLOAD_STATUS.FAILED) {
				// Start download
				startAppDownload(app);
			}

			// If download already completed
			else if (DOWNLOAD_STATUS.valueOf(download.getStatus()) == DOWNLOAD_STATUS.COMPLETED) {
				// Check if apk downloaded
				boolean isDownloaded = checkIfApkDownloaded(download);
				if (!isDownloaded) {
					// apk file missing, start again
					startAppDownload(app);
				}
			}
			else {
				DownloadStatusNotifier.startNotifierService(getApplicationContext());
			}
		}
	}

	/**
	 * Builds a package-to-App map (a duplicate package keeps the last entry) and removes each app
	 * whose installed versionCode is at least the offered appVersion. For example, installed 12
	 * and offered 12 is removed, while offered 13 is kept.
	 */
	private void filterInstalledApps(List<App> apps) {
		// Converting list to map
		Map<String, App> appsMap = new HashMap<String, App>();
		for (App app : apps) {
			appsMap.put(app.pkg, app);
		}

		// Retrieving installed apps
		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		for (PackageInfo packageInfo : packages) {
			// Checking for versions
			UpdateBean.App app = appsMap.get(packageInfo.packageName);
			if (app != null && packageInfo.versionCode >= app.appVersion) {
				// Already installed, remove from list
				apps.remove(app);
				Log.d(TAG, "App " + packageInfo.packageName + " already installed - v" + packageInfo.versionCode);
			}
		}
	}

	/**
	 * Returns true only when the recorded file exists, after handing it to ApkInstallService. A
	 * missing file also deletes the record so the re-download starts fresh, while a null URI
	 * returns false and leaves the record alone.
	 */
	private boolean checkIfApkDownloaded(Download apkDownload) {
		boolean downloaded = false;
		if (apkDownload != null && apkDownload.getDownloadedUri() != null) {
			File apkFile = new File(apkDownload.getDownloadedUri());
			if (apkFile.exists()) {
				ApkInstallService.notify(getApplicationContext(), apkFile.getAbsolutePath(), apkDownload.getAppPkgName());
				downloaded = true;
			}
			else {
				Log.e(TAG, "File not found at " + apkFile.getAbsolutePath() + " Deleting entry and re-downloading");
				DatabaseLoader.getDaoSession(getApplicationContext()).getDownloadDao().delete(apkDownload);
			}
		}
		else {
			Log.e(TAG, "App not yet present.");
		}
		return downloaded;
	}

	private void startAppDownload(App app) {
		Log.d(TAG, "Adding for download: " + app.apkUrl);
		Downloader.getInstance(getApplicationContext()).enqueueApp(app.apkUrl, app.pkg);

		// The notifier is started after each enqueue so that download progress is reported.
		DownloadStatusNotifier.startNotifierService(getApplicationContext());
	}

	public static void startServiceDelayed(Context context) {
		startService(context, mInitialDelay);
	}

	public static void startServiceNow(Context context) {
		startService(context, 0);
	}

	/**
	 * Building the same broadcast PendingIntent with request code 0 and FLAG_UPDATE_CURRENT
	 * matches any earlier one, so cancel clears the old schedule and only one repeating alarm
	 * stays set. For example, a call at time T fires at T plus initialDelay, then every six hours.
	 */
	private static void startService(Context context, long initialDelay) {
		if (!Utils.isBluestacksHome(context)) {
			Intent intent = new Intent(context, UpdateCheckerReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + initialDelay, mIntervalDelay, pendingIntent);
		}
	}
}
