/*
 * Shows a download screen for one web app. The app comes from the launch extras, or else from
 * matching the apk URL against two cached JSON lists, and its title and icon are displayed. On
 * each resume the screen registers with the event bus and checks the network, then either enqueues
 * the download or hands a finished file to the install service. Progress, failure and install
 * events delivered on the main thread then update the bar, close the screen or launch the app. A
 * nested receiver turns package broadcasts into the install events the activity reacts to.
 */
package tv.teldelio.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import tv.teldelio.home.utils.Rooted;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.teldelio.home.dao.Download;
import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.data.WebApp;
import tv.teldelio.home.db.DatabaseLoader;
import tv.teldelio.home.download.Downloader;
import tv.teldelio.home.events.Event;
import tv.teldelio.home.utils.BackgroundUtils_;
import tv.teldelio.home.utils.UIUtils;
import tv.teldelio.home.utils.Utils;

@EActivity
public class SimpleAppDownloadActivity extends Activity {

	@ViewById
	Button cancelButton;

	@Extra
	protected String apkUrl;

	@Extra
	protected WebApp app;

	@ViewById
	TextView downloadAppTitle;

	@ViewById
	ImageView downloadAppIcon;

	@ViewById
	ProgressBar downloadProgressBar;

	private static final String TAG = "bluestacksHome";

	private static final boolean DBG = false;

	@Pref
	MyPrefs_ mPrefs;

	/**
	 * Current download record for this app: null until onResume queries or enqueues one, replaced
	 * by the cancel handler, and cleared after a confirmed cancel.
	 */
	private Download mDownload;
	private Context mContext;
	private static final int ICON_WIDTH = 300;
	private static final int ICON_HEIGHT = 300;
	/**
	 * Screen width in pixels, measured on first use; -1 means not yet measured.
	 */
	private int mScreenWidth = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the network check in onResume.
		mContext = getApplicationContext();
		setContentView(R.layout.bst_activity_download_app);
	}
	
	/**
	 * Scans the cached JSON array for the first object whose "apkUrl" equals the given URL and
	 * builds a WebApp from it. Returns null when nothing matches or when the cached text does not
	 * parse as an array; the parse error is printed and swallowed.
	 */
	private WebApp getWebAppFromApkUrl(String apkUrl, String fileName) {
		String jsonString = Utils.readCachedFile(getApplicationContext(), fileName);
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			int length = jsonArray.length();
			for (int i=0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String jsonObjectApkUrl = jsonObject.optString("apkUrl");
				if (!Strings.isNullOrEmpty(jsonObjectApkUrl) &&	jsonObjectApkUrl.equals(apkUrl)) {
					return WebApp.build(jsonObject);
				}
			}
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return null;
	}

	@AfterViews
	void onReady() {
		// Extras win; otherwise the channel list is searched before the top-apps list, so a URL in
		// both resolves to the channel entry.
		if (app == null) {
			app = getWebAppFromApkUrl(apkUrl, "channel_apps.json");
			if (app == null) {
				app = getWebAppFromApkUrl(apkUrl, "top_apps.json");
			}
		}

		if (app == null) {
			Log.e(TAG, "App is null, returning");
			finish();
		}
		else {
			downloadAppTitle.setText(app.title);
			resizeAppIconIfNeeded();

			// Apps with an app-store package use their own iconUrl; all others get a URL built
			// from the package name at 300x300.
			String iconUrl = app.appStore != null && app.appStore.pkg != null ? app.iconUrl : UIUtils.getIconUrl(app.pkg, ICON_WIDTH, ICON_HEIGHT); 
			Utils.getImageLoader(getApplicationContext()).displayImage(iconUrl, downloadAppIcon, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// On a failed load the fallback drawable is shown instead.
					if (view != null) {
						((ImageView)view).setImageResource(R.drawable.bluestacks_icon);
					}
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (view != null) {
						final ImageView imageView = (ImageView) view;
						imageView.setImageBitmap(loadedImage);
					}
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			});
		}


	}

	private void resizeAppIconIfNeeded() {
		if (mScreenWidth == -1) {
			WindowManager wm = getWindowManager();
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			mScreenWidth = size.x;
		}
		
		// Taken together the three comparisons hold only below 1024. For example, a width of 800
		// shrinks the icon to 150x150 and the title to 22sp, while 1024 or wider keeps the
		// layout's sizes.
		if (mScreenWidth < 1600 && mScreenWidth < 1280 && mScreenWidth < 1024) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) downloadAppIcon
					.getLayoutParams();
			layoutParams.height = 150;
			layoutParams.width = 150;
			downloadAppIcon.setLayoutParams(layoutParams);

			downloadAppTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	
		// Paired with unregister in onPause, so the handlers below run only while this screen is
		// in the foreground.
		EventBus.getDefault().register(this);

		Utils.checkAndShowNetworkDisconnectedDialog(SimpleAppDownloadActivity.this);
		if (Utils.isNetworkConnected(mContext)) {
			mDownload = Downloader.getInstance(getApplicationContext()).getAppDownloadState(app);
			// A missing record, a missing status, or a FAILED, CANCELED or CANCEL_FAILED status
			// starts a fresh download. COMPLETED goes to installation. Any other status leaves the
			// existing download alone, and progress events drive the UI.
			if (mDownload == null || mDownload.getStatus() == null ||
				Downloader.DOWNLOAD_STATUS.valueOf(mDownload.getStatus()).toString() == Downloader.DOWNLOAD_STATUS.FAILED.toString() ||
				Downloader.DOWNLOAD_STATUS.valueOf(mDownload.getStatus()).toString() == Downloader.DOWNLOAD_STATUS.CANCELED.toString() ||
				Downloader.DOWNLOAD_STATUS.valueOf(mDownload.getStatus()).toString() == Downloader.DOWNLOAD_STATUS.CANCEL_FAILED.toString()) {
				startAppDownload();
	
			}
			else if (Downloader.DOWNLOAD_STATUS.valueOf(mDownload.getStatus()) == Downloader.DOWNLOAD_STATUS.COMPLETED) {
				checkAndInstallDownloadedApp(mDownload);
			}
	
			// Started on every connected resume, whichever branch ran above.
			DownloadStatusNotifier.startNotifierService(getApplicationContext());
		}
	}

	public void onEventMainThread(Event.DownloadProgressEvent event) {
		Download apkDownload = event.download;
		if (apkDownload == null) {
			Log.d(TAG, "Download found null");
			return;
		}

		// Matching on both package name and download id means progress from any other download of
		// the same package is ignored.
		if (event.type == Downloader.TYPE.APP && mDownload != null
				&& apkDownload.getAppPkgName().equals(mDownload.getAppPkgName())
				&& apkDownload.getDownloadId() == mDownload.getDownloadId()) {
			if (downloadProgressBar.getVisibility() != View.VISIBLE
					|| cancelButton.getVisibility() != View.VISIBLE) {
				downloadProgressBar.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
			}

			// At 100 the file is complete and installation follows, so the bar turns indeterminate
			// and cancel is hidden. Below that, e.g. 42, the bar leaves indeterminate mode and
			// shows 42.
			if (event.progress == 100) {
				downloadProgressBar.setIndeterminate(true);
				cancelButton.setVisibility(View.INVISIBLE);
			} else {
				if (downloadProgressBar.isIndeterminate())
					downloadProgressBar.setIndeterminate(false);
				downloadProgressBar.setProgress(event.progress);
			}
		}
	}

	public void onEventMainThread(Event.DownloadFailedEvent event) {
		Download apkDownload = event.download;
		if (apkDownload == null) {
			Log.d(TAG, "Download found null");
			return;
		}

		// Unlike progress, failures are matched on package name alone.
		if (event.type == Downloader.TYPE.APP && apkDownload.getAppPkgName().equals(app.pkg)) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.download_failed_app, apkDownload.getAppPkgName()),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Closes the screen for an install failure of any package, not only this app.
	 */
	public void onEventMainThread(Event.AppInstallFailedEvent event) {
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.download_failed_app, event.pkgName),
				Toast.LENGTH_LONG).show();
		finish();
	}
	
	/**
	 * Passes an existing apk file to the install service and stops there. With no record or URI,
	 * or when the file is gone, it starts a new download instead; a missing file also has its
	 * stale database row deleted first.
	 */
	private void checkAndInstallDownloadedApp(Download apkDownload) {

		if (apkDownload == null || apkDownload.getDownloadedUri() == null) {
			Log.e(TAG, "App not yet present. Will initiate download");
		}
		else {
			File apkFile = new File(apkDownload.getDownloadedUri());
			if (apkFile.exists()) {
				ApkInstallService.notify(getApplicationContext(), apkFile.getAbsolutePath(), apkDownload.getAppPkgName());
				return;
			}
			else {
				Log.e(TAG, "File not found at " + apkFile.getAbsolutePath() + " Deleting entry and re-downloading");
				DatabaseLoader.getDaoSession(getApplicationContext())
						.getDownloadDao().delete(apkDownload);
			}
		}

		startAppDownload();
	}

	/**
	 * Keeps the record returned by the downloader in mDownload so later progress events match it.
	 * The bar stays hidden until the first progress event makes it visible.
	 */
	private void startAppDownload() {
		Log.d(TAG, app.title + " will be installed in minutes");
		mDownload = Downloader.getInstance(getApplicationContext())
				.enqueueApp(app.apkUrl, app.pkg);
		try {
			cancelButton.setVisibility(View.VISIBLE);
		}catch(NullPointerException npe) {
			
		}
		downloadProgressBar.setVisibility(View.INVISIBLE);
	}

	public void onEventMainThread(Event.AppInstallEvent event) {

		// Only this screen's app is handled. The first launcher activity found is recorded as a
		// launch, then the package's launch intent, if any, is started.
		if (event.pkg.equals(app.pkg)) {
			Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
			intentToResolve.setPackage(event.pkg);
			intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> ris = getApplicationContext()
					.getPackageManager().queryIntentActivities(intentToResolve,
							0);
			if (!ris.isEmpty()) {
				String activityName = ris.get(0).activityInfo.name;
				BackgroundUtils_.getInstance_(getApplicationContext()).recordAppLaunch(event.pkg, activityName);
			}
			Intent launchIntent = getApplicationContext().getPackageManager()
					.getLaunchIntentForPackage(event.pkg);
			if (launchIntent != null)
				getApplicationContext().startActivity(launchIntent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Asks the downloader to dequeue the current record. The screen closes and a cancelled event
	 * is posted only when the returned record reports CANCELED; otherwise the screen stays open.
	 */
	public void onClickCancelDownload(View v) {
		if (mDownload == null) {
			Log.e(TAG, "no app to cancel");
			finish();
		}
		mDownload = Downloader.getInstance(getApplicationContext()).dequeApp(mDownload);
		if (mDownload != null && mDownload.getStatus().equals(Downloader.DOWNLOAD_STATUS.CANCELED.toString())) {
			downloadProgressBar.setVisibility(View.INVISIBLE);
			Event.AppInstallCancelledEvent event = new Event.AppInstallCancelledEvent(mDownload.getAppPkgName());
			EventBus.getDefault().post(event);
			// Clearing the record stops further progress events from matching this download.
			mDownload = null;
			finish();
		}
	}

	/**
	 * Marks the cache on a background thread, then hops back to the UI thread through
	 * finishActivity to close the screen.
	 */
	@Background
	void markCacheDirty() {
		Utils.markCacheDirty(getApplicationContext(), mPrefs);
		finishActivity();
	}
	
	@UiThread
	void finishActivity() {
		finish();
	}
	
	
	/**
	 * Reads the package name from the broadcast's data URI and reports it. It then drops that
	 * package from the shared cacheContext map and posts an install event for the activity. Two
	 * specific package names also start a component through a root shell or start a service.
	 */
	public static class PackageModifiedRecevier extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intnt) {

			BackgroundUtils_.getInstance_(context).sendPopularAppInstallStatToCloud(intnt.getData().getSchemeSpecificPart());
			Event.AppInstallEvent event = new Event.AppInstallEvent();
			String pkg = null;

			pkg = intnt.getData().getSchemeSpecificPart();

			// Locking the map itself keeps the check-and-remove from interleaving with other code
			// that synchronizes on it.
			synchronized (UIUtils.cacheContext) {
				if(UIUtils.cacheContext.containsKey(pkg))
					UIUtils.cacheContext.remove(pkg);
			}
			event.pkg = pkg;
			Log.d("PackageModifiedRecevier", "Install .. " + pkg);

			if(pkg != null)
				EventBus.getDefault().post(event);

			// Runs the fixed start command through a root shell only when the latest-market check
			// fails.
			if (pkg.contains("mpi.v2") && !Utils.isLatestMarketInstalled(context)) {
				Log.d("bluestacksHome", "Starting Market Connector...");
				Rooted.exec("am start -n mpi.v23/.AMI");
			}

			if (pkg.equals("com.mirino.accessibilitytest")) {
				Intent intent = new Intent();
				intent.setClassName("com.mirino.accessibilitytest",
						"com.mirino.accessibilitytest.EnablingService");
				context.startService(intent);
			}
		}
	}
}
