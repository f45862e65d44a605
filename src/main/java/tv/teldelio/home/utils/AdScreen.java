package tv.teldelio.home.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.mirino.api.SystemPropertiesProxy;
import com.mirino.api.util;
import com.mirino.utils.DownloadURL;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import tv.teldelio.home.DownloadStatusNotifier;
import tv.teldelio.home.R;
import tv.teldelio.home.dao.Download;
import tv.teldelio.home.data.WebApp;
import tv.teldelio.home.download.Downloader;

public class AdScreen extends Service implements OnGlobalLayoutListener,
		Runnable
{

	/* private field */
	private String TAG = "AdScreen";
	private Context mContext = null;
	private View mView;
	private LayoutParams mLayoutParams;
	private WindowManager mWindowManager;
	private final HandlerThread adScreenThread = new HandlerThread("AdScreen");
	private Handler adScreenHandler;
	private HashMap<String, String> adPosterData = new HashMap<String, String>();
	private HashMap<String, String> playButtonData = new HashMap<String, String>();
	private static String pkgName, numTimesToShowAd, showAdAgainTime, showAd,
			playButtonUrl, pkgDetails, url, adPkg, adPoster, iconUrl, lastAdPackage;

	private static final String CACHE_DIR_PLACEHOLDER = "/data/data/%s/.gpopCache/";

	@Override
	public void onCreate()
	{
		super.onCreate();
		mContext = getApplicationContext();
		mLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_SYSTEM_ALERT,
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.CENTER;
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		loadGenericDbList();
		adScreenThread.start();
		adScreenHandler = new Handler(adScreenThread.getLooper());
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mView != null)
		{
			try
			{
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(mView);
			}
			catch (Exception e)
			{
				Log.e(TAG, "On Destroy unable to remove view " + e);
			}
			mView = null;
		}
		// Ends the ad thread once it has taken the view down
		adScreenHandler.post(new Runnable() {
			public void run()
			{
				adScreenThread.quit();
			}
		});
		Log.d(TAG, "Service destroyed");
	}

	/*
	 * Parses the intent extra and fetches the data while package is changing
	 * state and launching ad for given package, on the ad thread, since the
	 * images download on the way
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{

		adScreenHandler.post(new Runnable() {
			public void run()
			{
				parseIntentForAd(intent);
			}
		});
		return START_STICKY;
	}

	@Override
	public void onGlobalLayout()
	{
		if (mView != null)
		{
			if (mView.getWidth() != 0 && mView.getHeight() != 0)
			{
				mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		}
	}

	@Override
	public void run()
	{
		if (mView != null)
		{
			mView.post(new Runnable() {
				public void run()
				{
					mView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/* Parses the intent for ad data */
	private void parseIntentForAd(Intent intent)
	{
		if (intent == null)
		{
			Log.e(TAG, "Error as intent is null");
			return;
		}
		pkgName = intent.getStringExtra("pkg");
		pkgDetails = intent.getStringExtra("adPkg");
		showAd = intent.getStringExtra("is_show_ad");
		if (showAd.equals("0"))
		{
			removeAdScreen();
		}
		else
		{
			parseIntentDataExtra(pkgDetails);
			Log.d(TAG, "Intent parsed for pkg: " + pkgName + " adPkg: "
					+ adPkg + " url: " + url + " adposter: " + adPoster
					+ " iconurl: " + iconUrl + " total times to show: "
					+ numTimesToShowAd + " is show ad: " + showAd
					+ " time to show ad screen again after : " + showAdAgainTime
					+ " button: " + playButtonUrl);
			showAdScreen();
		}
	}

	// Shows ad screen for a given package
	private void showAdScreen()
	{
		boolean res = true;
		if (isPackageInstalled(adPkg))
		{
			Log.d(TAG, "Package installed, not showing Ad screen");
		}
		else
		{
			// For incorrect intent data, there are multiple intents fired for
			// same events
			// In this case just do nothing
			if (adPkg != null && !adPkg.isEmpty())
			{
				// if ad shown max times for an app on device just return
				if (Utils.getSharedPrefValue(mContext, pkgName + "_AD_SHOWN") != null
						&& (Utils.getSharedPrefValue(mContext, pkgName
								+ "_AD_SHOWN").equals(numTimesToShowAd)))
				{
					return;
				}

				if (mView != null)
				{
					final View shownView = mView;
					mView.post(new Runnable() {
						public void run()
						{
							shownView.setVisibility(View.INVISIBLE);
						}
					});
				}
				// This will fetch ad poster info
				res = loadAdForPkg();
			}
			if (res && mView != null)
			{
				Log.d(TAG, "showing Ad screen for pkg: " + adPkg);
				lastAdPackage = pkgName;
				mView.post(new Runnable() {
					public void run()
					{
						mView.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	/*
	 * set all the callbacks, get the resources url and set the resources on
	 * view
	 */
	private boolean loadAdForPkg()
	{
		// Remove ad screen
		removeAdScreen();
		// Check whether the ad has already been set up for this package before

		if (Utils.getSharedPrefValue(mContext, pkgName + "_FIRST_RUN") != null
				&& !"true".equals(Utils.getSharedPrefValue(mContext, pkgName + "_FIRST_RUN")))
		{
			// Check if time for next ad has arrived
			String timeout = Utils.getSharedPrefValue(mContext, pkgName + "_APP_TIMEOUT");
			String wasAdClicked = Utils.getSharedPrefValue(mContext, pkgName + "_AD_CLICKED");
			long currentTimestamp = Calendar.getInstance().getTimeInMillis();
			int num = Integer.parseInt(showAdAgainTime);
			if (Long.parseLong(timeout) < currentTimestamp)
			{
				// Check if timeout for this app has expired or not
				// If yes set the timeout for this app as "current Time"+"time
				// given in intent(think in hours and convert to mills)"
				// and set the sharedpraf for AD CLICK to 0 and continue
				long nextTimeout = currentTimestamp + (num * 60L * 60 * 1000);
				Utils.setSharedPrefValue(mContext, pkgName + "_APP_TIMEOUT",
						nextTimeout + "");
				Utils.setSharedPrefValue(mContext, pkgName + "_AD_CLICKED", "0");
			}
			else if (wasAdClicked.equals("1"))// Check if ad was clicked, if yes
												// then do not show ad till
												// timeout expires
			{
				return false;
			}
		}
		else
		{
			Utils.setSharedPrefValue(mContext, pkgName + "_FIRST_RUN", "false");
			// set app timeout and AD_CLICK to 0
			long currentTimestamp = Calendar.getInstance().getTimeInMillis();
			int num = Integer.parseInt(showAdAgainTime);
			long timeout = currentTimestamp + (num * 60L * 60 * 1000);
			Utils.setSharedPrefValue(mContext, pkgName + "_APP_TIMEOUT",
					timeout + "");
			Utils.setSharedPrefValue(mContext, pkgName + "_AD_CLICKED", "0");
		}
		String downloadedPath;
		if (adPosterData.containsKey(adPoster))
		{
			downloadedPath = adPosterData.get(adPoster);
		}
		else
		{
			downloadedPath = downloadFromUrl(adPoster);
			if (downloadedPath != null)
			{
				adPosterData.put(adPoster, downloadedPath);
				updateDbFile("adPoster", adPoster, downloadedPath);
			}
		}
		if (downloadedPath == null)
		{
			Log.e(TAG, "Error while downloading resource from url" + adPoster);
			return false;
		}
		Bitmap posterForAd = BitmapFactory.decodeFile(downloadedPath);

		if (mView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			mView = inflater.inflate(R.layout.retention_exp, null, false);
		}

		ImageView imageView_cross = (ImageView) mView.findViewById(R.id.ad_cross);
		ImageView imageView_poster = (ImageView) mView.findViewById(R.id.ad_poster);
		imageView_poster.setImageBitmap(posterForAd);
		ImageView imageView_play = (ImageView) mView.findViewById(R.id.ad_play_store);
		if (playButtonUrl.equalsIgnoreCase("null")
				|| playButtonUrl.equalsIgnoreCase("play"))
		{
			// Do Nothing
		}
		else
		{
			if (playButtonData.containsKey(playButtonUrl))
			{
				downloadedPath = playButtonData.get(playButtonUrl);
			}
			else
			{
				downloadedPath = downloadFromUrl(playButtonUrl);
				if (downloadedPath != null)
				{
					playButtonData.put(playButtonUrl, downloadedPath);
					updateDbFile("playButton", playButtonUrl, downloadedPath);
				}
			}
			if (downloadedPath == null)
			{
				Log.e(TAG, "Error while downloading resource from url" + playButtonUrl);
				return false;
			}
			else
			{
				Bitmap playButton = BitmapFactory.decodeFile(downloadedPath);
				imageView_play.setImageBitmap(playButton);
			}
		}

		setClickListenerForCross(imageView_cross);
		setClickListenerForPlay(imageView_play);

		// add the view
		imageView_cross.setVisibility(View.VISIBLE);
		imageView_poster.setVisibility(View.VISIBLE);
		if (!playButtonUrl.equalsIgnoreCase("null"))
		{
			imageView_play.setVisibility(View.VISIBLE);
		}
		else
		{
			// Hide this play button
			imageView_play.setVisibility(View.GONE);
		}

		mWindowManager.addView(mView, mLayoutParams);
		mView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		return true;
	}

	private void removeAdScreen()
	{
		// Remove existing view
		if (mView != null)
		{
			try
			{
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(mView);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error when trying to remove view " + e);
			}
			mView = null;
		}
	}

	// Checks if the given package is installed on this device
	private boolean isPackageInstalled(String packageName)
	{
		PackageManager packageManager = mContext.getPackageManager();
		boolean installed = true;
		try
		{
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		}
		catch (Exception e)
		{
			Log.d(TAG, "package NOT installed, exception: " + e);
			installed = false;
		}
		return installed;
	}

	// Set OnClickListener for X button
	private void setClickListenerForCross(View view)
	{
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				saveAdClick();
				removeAdScreen();
			}
		});
	}

	// Set OnClickListener for PLAY button
	private void setClickListenerForPlay(View view)
	{
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				saveAdClick();
				removeAdScreen();
				if (url.equals("market"))
				{
					launchMarket(adPkg);
				}
				else if (url.contains("cdn.bluestacks")
						|| !url.isEmpty())
				{

					downloadAppForAd dwnld = new downloadAppForAd();
					WebApp recommendedApp = new WebApp();
					recommendedApp.pkg = adPkg;
					recommendedApp.iconUrl = iconUrl;
					recommendedApp.apkUrl = url;
					recommendedApp.title = adPkg;
					recommendedApp.description = "showAdPkg";
					Utils.setSharedPrefValue(mContext, adPkg, "");
					dwnld.execute(recommendedApp);
				}
				else if (url.isEmpty())
				{
					Log.e(TAG, "Error download url is empty");
				}
			}
		});
	}

	/*
	 * If user has interacted with ad then that will be captured by shared
	 * preference. Also get the data for shared preference
	 */
	private void saveAdClick()
	{
		String numShown = Utils.getSharedPrefValue(mContext, pkgName + "_AD_SHOWN");
		// also check if it is not null
		if (Utils.getSharedPrefValue(mContext, pkgName + "_AD_SHOWN") == null)
		{
			Utils.setSharedPrefValue(mContext, pkgName + "_AD_SHOWN", "1");
		}
		else if (!numShown.equals(numTimesToShowAd))
		{
			int num = Integer.parseInt(numShown) + 1;
			Utils.setSharedPrefValue(mContext, pkgName + "_AD_SHOWN", String.valueOf(num));
		}

		Utils.setSharedPrefValue(mContext, pkgName + "_AD_CLICKED", "1");
	}

	/* Opens the market for a given package */
	private void launchMarket(String packageName)
	{
		String bstAndroidPort = SystemPropertiesProxy.get(mContext, "bst.config.bstandroidport", "9999");
		String marketUrl = "http://127.0.0.1:" + bstAndroidPort + "/launchplay";
		try
		{
			util.getResponse(marketUrl + "+" + packageName);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error in sending launchplay request " + e);
			e.printStackTrace();
		}
	}

	/*
	 * this method will parse pkgDetails intent extra and provide adPkg, url,
	 * adposter, iconurl
	 */
	private void parseIntentDataExtra(String pkgDetails)
	{
		JSONObject jsonObject;
		try
		{
			jsonObject = new JSONObject(pkgDetails);
			adPkg = jsonObject.getString("recom_pkg");
			url = jsonObject.getString("url");
			adPoster = jsonObject.getString("adposter_url");
			iconUrl = jsonObject.getString("icon_url");
			numTimesToShowAd = jsonObject.getString("showad_total_num");
			showAdAgainTime = jsonObject.getString("showad_repeat_time");
			playButtonUrl = jsonObject.getString("play_button_url");
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Error in parsing json object " + e);
			adPkg = null;
			e.printStackTrace();
		}
	}

	/* Download resource from given url into file system */
	private String downloadFromUrl(String downloadUrl)
	{
		String cacheDirName = String.format(CACHE_DIR_PLACEHOLDER, mContext.getPackageName());
		DownloadURL downloadPoster = new DownloadURL(cacheDirName, mContext);
		String downloadPath;
		try
		{
			downloadPath = downloadPoster.execute(downloadUrl).get();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception in downloading ad poster " + e);
			e.printStackTrace();
			return null;
		}
		if (downloadPath == null || downloadPath.isEmpty())
			return null;
		return downloadPath;
	}

	// Load the HashMap objects from file
	private void loadGenericDbList()
	{
		synchronized (adPosterData)
		{
			adPosterData.clear();
		}
		synchronized (playButtonData)
		{
			playButtonData.clear();
		}
		File db = new File(mContext.getFilesDir(), "adScreen.db");
		try
		{
			if (!db.exists())
			{
				Log.e(TAG, "File adScreen.db does not exist, will be created later");
				return;
			}
			Scanner input = new Scanner(db);
			while (input.hasNext())
			{
				String[] parts = input.nextLine().trim().split(";");
				String resourceUrl = parts[1];
				String resourcePath = parts[2];
				if (parts[0].equalsIgnoreCase("adPoster"))
				{
					synchronized (adPosterData)
					{
						adPosterData.put(resourceUrl, resourcePath);
					}
				}
				else if (parts[0].equalsIgnoreCase("playButton"))
				{
					synchronized (playButtonData)
					{
						playButtonData.put(resourceUrl, resourcePath);
					}
				}
			}
			input.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exeption while parsing adScreen db: " + e);
			e.printStackTrace();
		}
	}

	// Update db file
	private void updateDbFile(String marker, String urlPath, String downloadPath)
	{
		String entry = marker + ";" + urlPath + ";" + downloadPath;
		File fileName = new File(mContext.getFilesDir(), "adScreen.db");
		try
		{
			if (!fileName.exists())
			{
				fileName.createNewFile();
			}
			// Append the entry as a new line
			FileWriter fstream = new FileWriter(fileName, true);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(entry);
			out.newLine();
			out.close();
		}
		catch (Exception e)
		{// Catch exception if any
			Log.e(TAG, "File Access Error: Not Able to write Data into:" + e);
		}
	}

	/* Enqueues the advertised app for download unless it is already known */
	public class downloadAppForAd extends AsyncTask<WebApp, Void, Void>
	{
		@Override
		protected Void doInBackground(WebApp... app)
		{
			Download mdownload = Downloader.getInstance(mContext).getAppDownloadState(app[0]);
			if (mdownload == null)
				Downloader.getInstance(mContext).enqueueApp(app[0].apkUrl, app[0].pkg);
			DownloadStatusNotifier.startNotifierService(mContext);
			return null;
		}
	}
}
