/*
 * Shows one app's detail page and drives its download and install. The app arrives as an intent
 * extra. onCreate starts AppDownloadService with it, fetches a JSON description on a background
 * thread and adopts any download already in progress; initUi then fills the views on the UI
 * thread. Progress and install results come back through EventBus, which the activity listens to
 * only between onResume and onPause. The play button and each completed download both go through
 * installDownloadedApp, which either installs the APK with pm or queues the download again.
 */
package tv.teldelio.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import tv.teldelio.home.dao.Download;
import tv.teldelio.home.data.AppDetails;
import tv.teldelio.home.data.WebApp;
import tv.teldelio.home.db.DatabaseLoader;
import tv.teldelio.home.download.Downloader;
import tv.teldelio.home.events.Event;
import com.github.kevinsawicki.http.HttpRequest;
import tv.teldelio.home.utils.Rooted;
import tv.teldelio.home.utils.UIUtils;
import tv.teldelio.home.utils.Utils;

@EActivity
public class AppDownloadActivity extends Activity {
	private static final String TAG = AppDownloadActivity.class.getSimpleName();
	private static final boolean DBG = false;
	private static final int ICON_WIDTH = 600;
	private static final int ICON_HEIGHT = 300;
	@Extra
	protected WebApp app;
	@ViewById
	ImageView mainAppBanner;
	@ViewById
	TextView downloadAppTitle;
	@ViewById
	TextView downloadAppDeveloper;
	@ViewById
	ProgressBar downloadProgressBar;
	@ViewById
	TextView appDescrption;
	@ViewById
	Button playButton;
	@ViewById
	Gallery appScreenShotsGallery;
	/**
	 * The %s placeholder is filled with the app's package name in fetchAppDetails.
	 */
	private String APP_DETAILS_URL = "http://api.example/op/appinfo?id=%s";
	/**
	 * Stays null until a fetch succeeds, so the screenshot adapter, which reads it on every call,
	 * is only created in initUi after this is set.
	 */
	private AppDetails mAppDetails;
	/**
	 * The download this screen follows; progress events carrying any other download id are
	 * ignored.
	 */
	private Download mDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_desc);
		Intent i = new Intent(getApplicationContext(), AppDownloadService.class);
		i.putExtra("app", app);
		startService(i);

		fetchAppDetails();
		// Progress bars update only for mDownload, so a download started earlier, for example from
		// another screen, must be adopted here to be shown.
		checkAppInDownloadQueue();
	}

	@AfterViews
	void onReady() {
		downloadAppTitle.setText(app.title);
		appScreenShotsGallery.setEmptyView(findViewById(R.id.emmptyView));
		appScreenShotsGallery.setOnItemClickListener(mScreenshotsOnItemClickListener);
		appScreenShotsGallery.setOnFocusChangeListener(null);
		// Stays hidden until the first progress event for mDownload arrives.
		downloadProgressBar.setVisibility(View.INVISIBLE);


		// If the banner cannot be loaded, a bundled drawable is shown in its place.
		Utils.getImageLoader(getApplicationContext()).displayImage(app.bannerUrl, mainAppBanner, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				ImageView imageView = ((ImageView) view);
				imageView.setImageResource(R.drawable.bluestacks_icon);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				ImageView imageView = ((ImageView) view);
				imageView.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so events posted while the screen is not in front
		// are not delivered to it.
		EventBus.getDefault().register(this);
	}

	/**
	 * EventBus calls methods with this name on the main thread, which makes touching the views
	 * here allowed.
	 */
	public void onEventMainThread(Event.DownloadProgressEvent event) {
		Download apkDownload = event.download;
		if (apkDownload == null) {
			Log.d(TAG, "Download found null");
		} else if ((mDownload != null) && (apkDownload.getDownloadId() == mDownload.getDownloadId())) {
			if (downloadProgressBar.getVisibility() != View.VISIBLE) {
				downloadProgressBar.setVisibility(View.VISIBLE);
			}
			// At 100 the bar turns indeterminate so it keeps moving instead of sitting full; any
			// later value below 100 switches it back and sets the percentage.
			if (event.progress == 100) {
				downloadProgressBar.setIndeterminate(true);
			} else {
				if (downloadProgressBar.isIndeterminate()) downloadProgressBar.setIndeterminate(false);
				downloadProgressBar.setProgress(event.progress);
			}
			// The stored status is a string turned into the enum with valueOf; each progress event
			// that reports COMPLETED calls the install step again.
			if (Downloader.DOWNLOAD_STATUS.valueOf(apkDownload.getStatus()) == Downloader.DOWNLOAD_STATUS.COMPLETED) {
				installDownloadedApp(apkDownload);
			}else if (Downloader.DOWNLOAD_STATUS.valueOf(apkDownload.getStatus()) == Downloader.DOWNLOAD_STATUS.FAILED) {
				playButton.setText("Failed, Retry?");
			}
		}
	}

	/**
	 * Posted by PackageModifiedRecevier; only an install of this screen's package opens that app,
	 * and a package with no launch intent is left alone.
	 */
	public void onEventMainThread(Event.AppInstallEvent event) {
		if (event.pkg.equals(app.pkg)) {
			downloadProgressBar.setVisibility(View.INVISIBLE);
			Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(event.pkg);
			if (launchIntent != null) {
				getApplicationContext().startActivity(launchIntent);
			}
		}
	}

	/**
	 * A record whose file exists is installed and the method returns. A missing file has its
	 * record deleted, and a null record or path falls through, and both of these cases enqueue a
	 * fresh download.
	 */
	private void installDownloadedApp(Download apkDownload) {
		if (apkDownload != null && apkDownload.getDownloadedUri() != null) {
			File f = new File(apkDownload.getDownloadedUri());
			if (f.exists()) {
				if (Utils.isTeldelioHome(getApplicationContext())) {
					// The -r flag makes pm replace an already installed package. Which of the two
					// Rooted calls is used depends on Utils.isTeldelioHome.
					Rooted.execNoSu("pm install -r " + f.getAbsolutePath());
				} else {
					Rooted.exec("pm install -r " + f.getAbsolutePath());
				}
				return;
			}
			Log.e(TAG, "File not found at " + f.getAbsolutePath() + " Deleting entry and re-downloading");
			// Deleting the stale record keeps the later lookup from finding the same missing file
			// again.
			DatabaseLoader.getDaoSession(getApplicationContext()).getDownloadDao().delete(apkDownload);
		}else{
			Log.e(TAG, "App not yet present. Will initiate download");
		}
		startAppDownload();
	}

	/**
	 * Runs off the UI thread because the HTTP call blocks; on an empty body or unparsable JSON it
	 * returns and the page keeps only the banner and title.
	 */
	@Background
	void fetchAppDetails() {
		String url = String.format(APP_DETAILS_URL, app.pkg);
		HttpRequest r = HttpRequest.get(url).acceptGzipEncoding().uncompress(true);
		String jsonString = r.body();
		if (Strings.isNullOrEmpty(jsonString)) {
			Log.d(TAG, "Failed to fetch from: " + url);
			return;
		}
		mAppDetails = AppDetails.build(jsonString);
		if (mAppDetails == null) {
			Log.d(TAG, "Failed to convert to appdetails json");
			return;
		}
		// initUi is marked @UiThread, so this call runs it on the main thread.
		initUi();
	}

	@UiThread
	void initUi() {
		downloadAppTitle.setText(mAppDetails.title);
		if (!Strings.isNullOrEmpty(mAppDetails.developerName))
			downloadAppDeveloper.setText("by: " + mAppDetails.developerName);
		String description = mAppDetails.description;
		// For example, a 450-character description shows only its first 400 characters.
		if (mAppDetails.description.length() > 400) {
			description = mAppDetails.description.substring(0, 400);
		}
		appDescrption.setText(description);
		AppScreenshotsAdapter appScreenshotsAdapter = new AppScreenshotsAdapter();
		appScreenShotsGallery.setAdapter(appScreenshotsAdapter);
		// Starts the gallery in the middle: 5 screenshots select index 2, and 4 also select index
		// 2.
		appScreenShotsGallery.setSelection(appScreenshotsAdapter.getCount() / 2);
		// The button gets its listener only here, so clicks before the details load do nothing.
		playButton.setOnClickListener(playButtonOnClickListener);
		playButton.requestFocus();
	}

	View.OnClickListener playButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the download state again on each click, since it may have changed after the
			// screen opened. A record with no status or a FAILED status is downloaded again; any
			// other record goes to the install step.
			mDownload =  Downloader.getInstance(getApplicationContext()).getAppDownloadState(app);
			if (mDownload != null && mDownload.getStatus() != null && Downloader.DOWNLOAD_STATUS.valueOf(mDownload.getStatus()) != Downloader.DOWNLOAD_STATUS.FAILED) {
				installDownloadedApp(mDownload);
			}else{
				startAppDownload();
			}
		}
	};

	private void startAppDownload() {
		Log.d(TAG, "Adding for download: " + app.apkUrl);
		// Replacing mDownload makes the progress handler follow the newly queued download id.
		mDownload =  Downloader.getInstance(getApplicationContext()).enqueueApp(app.apkUrl, app.pkg);
	}

	private void checkAppInDownloadQueue() {
		Download d = Downloader.getInstance(getApplicationContext()).getAppDownloadState(app);
		if (d != null && d.getStatus() != null && Downloader.DOWNLOAD_STATUS.valueOf(d.getStatus()) == Downloader.DOWNLOAD_STATUS.IN_PROGRESS ) {
			mDownload = d;
			//Start updating download progress bar
			DownloadStatusNotifier.startNotifierService(getApplicationContext());
		}
	}

	/**
	 * Turns a package broadcast into an AppInstallEvent that the open activity receives through
	 * EventBus.
	 */
	public static class PackageModifiedRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intnt) {
			Log.d("PackageModifiedRecevier", "Install .. ");
			Event.AppInstallEvent e = new Event.AppInstallEvent();
			// Package broadcasts carry a data URI such as package:com.example.app, whose
			// scheme-specific part is the package name.
			String pkg = intnt.getData().getSchemeSpecificPart();
			e.pkg = pkg;
			Log.d("PackageModifiedRecevier", "Install .. " + pkg);
			if (pkg != null) {
				EventBus.getDefault().post(e);
			}
		}
	}

	private AdapterView.OnItemClickListener mScreenshotsOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		}
	};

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
	 * Cached in each tile's tag, so a recycled tile does not need findViewById again.
	 */
	public class AppListHolder {
		public String imageUrl;
		public ImageView screenshotImageView;
	}

	public class AppScreenshotsAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;

		public AppScreenshotsAdapter() {
			layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Gallery size equals the number of screenshot URLs in the fetched details.
			return mAppDetails.screenshots.size();
		}

		@Override
		public Object getItem(int position) {
			return mAppDetails.screenshots.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String imageUrl = mAppDetails.screenshots.get(position);
			AppListHolder holder;
			// A new tile is inflated only when the gallery has no view to recycle; otherwise the
			// holder is read back from the tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.screenshot_tile, parent, false);
				holder = new AppListHolder();
				holder.screenshotImageView = (ImageView) convertView.findViewById(R.id.screenshotImage);
				convertView.setTag(holder);
			} else {
				holder = (AppListHolder) convertView.getTag();
			}
			// Requests the screenshot at size 150 through UIUtils, and failed loads show the same
			// bundled fallback drawable as the banner.
			imageUrl = UIUtils.getAppScreenshotResized(imageUrl, 150);
			Utils.getImageLoader(getApplicationContext()).displayImage(imageUrl, holder.screenshotImageView, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					ImageView imageView = ((ImageView) view);
					imageView.setImageResource(R.drawable.bluestacks_icon);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					ImageView imageView = ((ImageView) view);
					imageView.setImageBitmap(loadedImage);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			holder.imageUrl = imageUrl;
			return convertView;
		}
	}
}
