/*
 * Static helpers for the home launcher: fetching JSON over HTTP with fallback across base urls, a
 * cache folder named after the package, several SharedPreferences stores, and checks of the
 * network, installed packages and host system properties. The fallback fetch goes from
 * downloadJson(file, urls) to an isJsonExist probe and then to downloadJson(url). It records the
 * first base url that worked in the static TeldeLioMain.BASE_URL. Refresh timing pairs UpdateFreq
 * with updateRequired: a non-positive last-update time, such as the -1 that markCacheDirty writes,
 * forces a refresh. The network and file methods block, so markCacheDirty refuses the UI thread
 * and checkAndShowNetworkDisconnectedDialog runs its check in an AsyncTask.
 */
package tv.teldelio.home.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.mirino.api.SystemPropertiesProxy;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.teldelio.home.TeldeLioMain;
import tv.teldelio.home.R;
import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.data.UpdateBean;

public class Utils
{
	/**
	 * Name of the SharedPreferences file that holds the single "dontshow" flag.
	 */
	public static final String PREF_DONTSHOWPOP = "dontshowpopdialog";
	/**
	 * Name of the SharedPreferences file that holds one first-run boolean per package name.
	 */
	public static final String PREF_FIRSTRUN = "firstrunstatus";
	private static final String TAG = "bluestacksHome";
	/**
	 * The lazy prefix leaves the greedy group holding everything after the last slash, so
	 * "/a/b/c.png" gives "c.png" and "/a/b/" gives an empty name.
	 */
	private static final Pattern BASENAME = Pattern.compile(".*?([^/]*)$");
	/**
	 * Filled in with the package name by getCacheFolder; the image loader's disc cache and the
	 * cached text files share this folder.
	 */
	public final static String CACHE_DIR_PLACEHOLDER = "/data/data/%s/.gpopCache";
	/** Set from bst.config.testpromotion at start; Constants.getPromotionUrl then gives the test feed. */
	public static boolean testPromotion = false;

	/**
	 * The image loader's downloader: plain http with the same user agent as the other requests.
	 */
	public static class GPopImageDownloader extends BaseImageDownloader {
		private final String mUserAgent;

		public GPopImageDownloader(Context context) {
			// Connect timeout of 5000 ms and read timeout of 20000 ms for image downloads.
			super(context, 5000, 20000);
			// The agent is the product tag, the host's version property and its guid property,
			// each with a fixed default when the property is unset, joined by slashes and followed
			// by " gzip".
			mUserAgent = String.format("%s/%s/%s gzip", "BlueStacks", SystemPropertiesProxy.get(context, "bst.config.version", "0.0.0.0000"),
					SystemPropertiesProxy.get(context, "bst.config.guid", "teldelio0-0000-0000-0000-teldelio00000"));
		}

		@Override
		protected HttpURLConnection createConnection(String url) throws IOException {
			// Each connection the image loader opens gets the agent header added before it is
			// used.
			HttpURLConnection conn = super.createConnection(url);
			conn.setRequestProperty("User-Agent", mUserAgent);
			return conn;
		}
	}

	/**
	 * Which home the host runs, from its bst.config.home property: "teldelio" (the default, the
	 * TV home) or "bluestacks" (the app player's home).
	 */
	public static boolean isTeldelioHome(Context context) {
		return "teldelio".equalsIgnoreCase(SystemPropertiesProxy.get(context, "bst.config.home", "teldelio"));
	}

	/**
	 * Both checks read the same property with the same default, so at most one of them is true,
	 * and a value other than the two makes both false.
	 */
	public static boolean isBluestacksHome(Context context) {
		return "bluestacks".equalsIgnoreCase(SystemPropertiesProxy.get(context, "bst.config.home", "teldelio"));
	}

	/**
	 * The update JSON (updates.json from the CDN, most specific url first), or null when none is
	 * found or it does not parse.
	 */
	public static UpdateBean getUpdatesData(MyPrefs_ prefs, Context context) {
		String json = downloadJson(Constants.getChannelDataUrl(prefs, context, "updates.json", false));
		if (Strings.isNullOrEmpty(json)) {
			return null;
		}
		try {
			return new UpdateBean(new JSONObject(json));
		} catch (org.json.JSONException e) {
			Log.e(TAG, "Failed to parse updates json", e);
			return null;
		}
	}

	public static File getCacheFolder(Context context)
	{
		// The path is absolute and built from the package name, not taken from
		// Context.getCacheDir().
		String cacheDirName = String.format(CACHE_DIR_PLACEHOLDER, context.getPackageName());
		File cacheDir = new File(cacheDirName);
		if (!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	/**
	 * Creates or overwrites the named file in the cache folder, using the platform's default
	 * charset. It returns true once the write call succeeds, and the writer is closed in every
	 * case.
	 */
	public static boolean writeFileToCache(Context context, String filename, String data)
	{
		File file = new File(getCacheFolder(context), filename);
		FileWriter w = null;
		try
		{
			w = new FileWriter(file);
			w.write(data);
			return true;
		}
		catch (IOException ioe)
		{
			Log.e(TAG, "Failed to write file "+filename);
		}
		finally
		{
			if (w != null)
			{
				try
				{
					w.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return false;
	}

	/**
	 * Gives null when the file is missing or a read fails. Otherwise each line gets a line
	 * separator after it, the last line included, so a file holding "a" and "b" on two lines comes
	 * back as "a\nb\n" on Android.
	 */
	public static String readCachedFile(Context context, String filename)
	{
		String data = null;
		File file = new File(getCacheFolder(context), filename);
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
		}
		catch (FileNotFoundException e)
		{
			Log.e(TAG, "File not found "+file.getPath());
			return data;
		}
		try
		{
			StringBuilder sb = new StringBuilder();
			String line = reader.readLine();

			while (line != null)
			{
				sb.append(line);
				sb.append(System.getProperty("line.separator"));
				line = reader.readLine();
			}
			data = sb.toString();
		}
		catch (IOException ioe)
		{
			Log.e(TAG, "Error opening file" + file.getPath(), ioe);
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException e)
			{
			}
		}
		return data;
	}
	/**
	 * Refresh intervals in milliseconds; MONTHLY is a fixed 30 days, not a calendar month.
	 */
	public enum UpdateFreq
	{
		EVERY_MINUTE(TimeUnit.MINUTES.toMillis(1)),
		EVERY_TEN_MINUTES(TimeUnit.MINUTES.toMillis(10)),
		HALF_HOURLY(TimeUnit.MINUTES.toMillis(30)),
		HOURLY(TimeUnit.HOURS.toMillis(1)),
		DAILY(TimeUnit.HOURS.toMillis(24)),
		WEEKLY(TimeUnit.DAYS.toMillis(7)),
		MONTHLY(TimeUnit.DAYS.toMillis(30));

		private long duration;
		UpdateFreq(long millis)
		{
			duration = millis;
		}

		boolean updateRequired(long lastUpdate) {
			long now = System.currentTimeMillis();
			// The interval must have fully elapsed: HOURLY (3,600,000 ms) with lastUpdate 1,000
			// and now 3,601,000 gives false, and one millisecond later gives true.
			return duration + lastUpdate < now;
		}

		public long getDuration() {
			return duration;
		}
	}

	public static boolean updateRequired(Long lastUpdated, UpdateFreq updateFreq) {
		// Zero or a negative value, such as the -1 from markCacheDirty, means never updated and
		// skips the interval check.
		if (lastUpdated<=0) {
			return true; //never been updated
		}
		return updateFreq.updateRequired(lastUpdated);
	}

	/*+
	 * Checks if the device is currently connected to a network.
	 */
	public static boolean isNetworkConnected(Context context) {
		boolean isNetworkConnected = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm!=null) {
		 NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		 // A network that is still connecting counts as connected.
		 isNetworkConnected = (activeNetwork != null &&
		                      activeNetwork.isConnectedOrConnecting());
		}
		return isNetworkConnected;
	}

	/*+
	 * Checks whether an app with packagename 'pkg' is installed on the device
	 */
	public static boolean isInstalled(Context context, String pkg) {
		PackageManager pm = context.getPackageManager();
		try {
		  // Only existence matters; NameNotFoundException is the sole signal of absence.
		  pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
		  return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static ImageLoader getImageLoader(Context context) {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance();
		}
		// Silences the image library's own logging before it is configured.
		L.disableLogging();
		
		// Images are cached in both memory and disk and fade in over 300 ms.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();

		// Five low-priority download threads, a 2 MB frequency-limited memory cache, and a disc
		// cache in the shared cache folder. Downloads use the custom user agent.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(defaultOptions)
		.threadPoolSize(5)
		.threadPriority(Thread.MIN_PRIORITY)
		.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // 2 Mb
		.discCache(new UnlimitedDiscCache(Utils.getCacheFolder(context)))
		.imageDownloader(new GPopImageDownloader(context))
		.discCacheSize(50*1024*1024)
		.build();
		// Configures the process-wide singleton that the returned reference points to.
		ImageLoader.getInstance().init(config);
		return ImageLoader.getInstance();
	}

	public static void markCacheDirty(Context ctx, MyPrefs_ prefs) {
		// Comparing against the main looper's thread detects the UI thread.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			throw new RuntimeException("Can't call this from UI thread");
		}
		// A last-update time of -1 makes updateRequired report that a refresh is due.
		prefs.channelsLastUpdate().put(-1L);
	}

	public static String baseName(URL url) {
		return baseName(url.getPath());
	}
	public static String baseName(String fileName) {
		Matcher m = BASENAME.matcher(fileName);
		if (!m.matches()) {
			throw new IllegalArgumentException("Can't parse "+fileName);
		}
		return m.group(1);
	}

	public static void checkAndShowNetworkDisconnectedDialog(final Activity activity) {
		// The network check runs on a worker thread, and the dialog is shown from onPostExecute on
		// the UI thread, where fragment transactions must happen.
		AsyncTask<Void, Void, Boolean> checkNetwork = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				return Utils.isNetworkConnected(activity.getApplicationContext());
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (!result) {
					Log.w("bluestacksHome", "Network not connected");
					new UIUtils.NetworkNotConnectedDialog().show(activity.getFragmentManager(), "NetworkNotConnectedDialog");
				}
			}
		};
		// From Honeycomb on, plain execute() queues tasks on a single serial executor, so the
		// thread pool keeps this check from waiting behind other AsyncTasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			checkNetwork.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,((Void)null));
		} else {
			checkNetwork.execute(((Void)null));
		}
	}
	/*+
	 * Check if google play service is installed and the market version is recent enough
	*/
	public static boolean isLatestMarketInstalled(final Context context)
	{
		// Fails as soon as any required package is missing. The second package is only required on
		// Ice Cream Sandwich and later, and the store package must also reach a minimum
		// versionCode.
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo("com.google.android.gsf", 0);
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				pm.getPackageInfo("com.google.android.gsf.login", 0);
			}
		    PackageInfo pi = pm.getPackageInfo("com.android.vending", 0);
		    final int version = pi.versionCode;
 	        Log.d(TAG, "p2dm: market installed, versionCode: "+ version);
		    if (version < 8011015)
		    {
		    	Log.d(TAG, "p2dm: market not installed");
			        return false;
		    }
		}
		catch(Exception e)
		{
			Log.d(TAG, "p2dm: market not installed");
			return false;
		}
		return true;
	}
	
	public static boolean isOemChina(Context context)
	{
 		// A fresh MyPrefs_ is built on every call; the OEM comes from Constants.getOEM.
 		MyPrefs_ prefs = new MyPrefs_(context);
		String OEM = Constants.getOEM(prefs,context);
		if("china".equals(OEM))
			return true;
		else
			return false;
	}
	public static boolean isOem(Context context,String OEMToCheck)
	{
 		MyPrefs_ prefs = new MyPrefs_(context);
		String OEM = Constants.getOEM(prefs,context);
		// Calling equals on the argument means a null OEM from Constants gives false.
		if(OEMToCheck.equals(OEM))
			return true;
		else
			return false;
	}
	/**
	 * Only a TCP connect to port 80 is tried; no HTTP request is sent.
	 */
	static public boolean isReachableWebsite(String website)
	{
		// The hostname is resolved here, outside the 1000 ms connect timeout. An unresolved name
		// later makes connect throw an IOException, so the result is false.
		SocketAddress sockaddr = new InetSocketAddress(website, 80);
		boolean res  = false;
		Socket socket = new Socket();
		int timeOut = 1000; //1000 ms
		try
		{
			socket.connect(sockaddr,timeOut);
			res = socket.isConnected();
			socket.close();
		}
		catch(IOException e)
		{
			Log.d("bluestacksHome", "Could not connect to " + website);
			try { socket.close(); } catch (IOException ignored) {}
		}
		return res;
	}


	public static boolean isMyBluestacksInstalled(Context context) {
		return isInstalled(context, "com.pop.store");
	}
	/**
	 * Sends an explicit broadcast with no action to one receiver component in another package;
	 * every Throwable is caught, so a missing receiver is only logged.
	 */
	public static void enableChartApp(Context context) {
		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.mirino.chartapp", "com.mirino.chartapp.receiver.MainReceiver"));
			context.sendBroadcast(intent);
		} catch (Throwable t) {
			Log.e(TAG, "enableChartApp", t);
		}
	}
	static public String downloadJson(String url)
	{
            String json = null;
            try
            {
                HttpRequest req = HttpRequest.get(url);
                // Redirects are followed, gzip is requested and unpacked, and connecting and
                // reading each have a 5000 ms limit.
                req.followRedirects(true).acceptGzipEncoding().uncompress(true).connectTimeout(5000).readTimeout(5000);
                // The body is read before the status check, and any status other than 200 then
                // discards it and gives null. A request failure that HttpRequest reports leaves
                // json null as well.
                json = req.body();
                if (!req.ok())
                {
                	json = null;
                	Log.e(TAG, "response code  = " + req.code());
                }
                else
                {
                	Log.i(TAG, "got json");
                }
            }
            catch(HttpRequest.HttpRequestException e)
            {
            	Log.e(TAG, "SocketTimeoutException for url : " + url);
            	Log.e(TAG, "SocketTimeoutException : " + e);
            }
            return json;
	}
	/**
	 * As downloadJson(url), but gives null at once when the device has no network.
	 */
	static public String downloadJson(Context context, String url) {
		if (!isNetworkConnected(context)) {
			Log.w(TAG, "No network, not fetching " + url);
			return null;
		}
		return downloadJson(url);
	}
	/**
	 * Same as downloadJson(file, urls), but it gives null without any request when the device has
	 * no network.
	 */
	static public String downloadJson(Context context, String file, List<String> urls) {
		if (!isNetworkConnected(context)) {
			Log.w(TAG, "No network, not fetching " + file);
			return null;
		}
		return downloadJson(file, urls);
	}
	/**
	 * Returns the first non-empty body from the full urls, tried in order. An empty body counts as
	 * a failure and moves on to the next url; an empty list gives null.
	 */
	static public String downloadJson(List<String> urls) {
		for (String url : urls) {
			String result = Utils.downloadJson(url);
			if (!Strings.isNullOrEmpty(result)) {
				return result;
			}
		}
		return null;
	}
	/**
	 * Downloads the json by trying each base url in the list in turn.
	 * It also saves the first base url that returned the json.
	 * @param file file name appended to each base url
	 * @param urls base urls to try
	 * @return the json, or null if no url returned it
	 */
	static public String downloadJson(String file,List<String> urls){
		for (String baseurl : urls) {
			String url;
			// Plain concatenation, so each base must already end with the separator the file name
			// needs.
			url = baseurl + file;
			// The probe and the download are two separate GET requests to the same url, and either
			// one failing moves on to the next base.
			if (!Utils.isJsonExist(url)) {
				continue;
			}
			String json = downloadJson(url);
			if (json == null) {
				continue;
			}
			//found a working baseurl, save it for making other requests
			if (TeldeLioMain.BASE_URL == null)
				TeldeLioMain.BASE_URL = baseurl;
			return json;
		}
		return null;
	}
	static public boolean isJsonExist(String url)
	{
            try
            {
            	Log.i(TAG, "Trying url " + url);
                // Sends a full GET with the same settings as downloadJson but never reads the
                // body; only a 200 status counts as present.
                HttpRequest req = HttpRequest.get(url);
                req.followRedirects(true).acceptGzipEncoding().uncompress(true).connectTimeout(5000).readTimeout(5000);
                if (!req.ok())
                {
                	Log.e(TAG, "Error " + req.code() + " for " + url);
                    return false;
                }
            }
            catch(HttpRequest.HttpRequestException e)
            {
            	Log.e(TAG, "SocketTimeoutException for url : " + url);
            	Log.e(TAG, "SocketTimeoutException : " + e);
            	return false;
            }
            return true;
	}

	/**
	 * An unknown package counts as a first run, because the default is true.
	 */
	public static boolean FirstRun(Context mcontext,String ApkPackageName) { 
		SharedPreferences pref = mcontext.getSharedPreferences(PREF_FIRSTRUN, Context.MODE_PRIVATE); 
		return pref.getBoolean(ApkPackageName,true);
	}

	public static void setFirstRun(Context mcontext, String ApkPackageName, boolean firstRun) {
		SharedPreferences pref = mcontext.getSharedPreferences(PREF_FIRSTRUN, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(ApkPackageName, firstRun);
		// commit writes synchronously, so the flag is stored before the method returns.
		editor.commit();
	}

	public static boolean DontShowPopularDialog(Context mcontext) { 
		SharedPreferences pref = mcontext.getSharedPreferences(PREF_DONTSHOWPOP, Context.MODE_PRIVATE); 
		// Defaults to false, so the dialog shows until the flag has been set.
		return pref.getBoolean("dontshow",false);
	}

	public static void setDontShowPopularDialog(Context mcontext, boolean dontShow) {
		SharedPreferences pref = mcontext.getSharedPreferences(PREF_DONTSHOWPOP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("dontshow", dontShow);
		editor.commit();
	}
	public static String getPopularAppsPrefValue(Context context, String key)
	{
		// String store keyed by caller-chosen keys; a missing key reads as null.
		SharedPreferences prefs = context.getSharedPreferences("popularappspref", Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}

	public static void setPopularAppsPrefValue(Context context, String key, String value)
	{
		SharedPreferences pref = context.getSharedPreferences("popularappspref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void RemovePopularAppsPrefValue(Context context, String key)
	{
		SharedPreferences pref = context.getSharedPreferences("popularappspref", Context.MODE_PRIVATE);
		pref.edit().remove(key).commit();
	}

	public static String getAppClickIdPrefValue(Context context, String key)
	{
		// Separate string store for click ids; a missing key reads as null.
		SharedPreferences prefs = context.getSharedPreferences("appClickIdStat", Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}

	public static void setAppClickIdPrefValue(Context context, String key, String value)
	{
		SharedPreferences pref = context.getSharedPreferences("appClickIdStat", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void RemoveAppClickIdPrefValue(Context context, String key)
	{
		SharedPreferences pref = context.getSharedPreferences("appClickIdStat", Context.MODE_PRIVATE);
		pref.edit().remove(key).commit();
	}

	public static String getSharedPrefValue(Context context, String key, boolean getEmptyString)
	{
		SharedPreferences prefs = context.getSharedPreferences("homeSharedPref", Context.MODE_PRIVATE);
		String value = prefs.getString(key, null);
		// With the flag set, a missing key reads as "" instead of null; a stored value is returned
		// as is.
		if(getEmptyString && value == null)
			return "";
		else
			return value;
	}

	public static String getSharedPrefValue(Context context, String key)
	{
		SharedPreferences prefs = context.getSharedPreferences("homeSharedPref", Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}

	public static boolean setSharedPrefValue(Context context, String key, String value)
	{
		SharedPreferences pref = context.getSharedPreferences("homeSharedPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
		// Returns true whatever commit reports.
		return true;
	}
	public static void setHoverListener(final View view, final Context mContext) {
		view.setOnHoverListener( new View.OnHoverListener() {
			@Override
			public boolean onHover(View v, MotionEvent event) {
				switch(event.getAction())
				{
				// setFillAfter keeps each animation's end state, so the view stays scaled up from
				// hover enter until the scale-down on hover exit.
				case MotionEvent.ACTION_HOVER_ENTER:
					Animation scalup = AnimationUtils.loadAnimation(mContext, R.anim.scaleup);
					scalup.setFillAfter(true);
					view.startAnimation(scalup);
					break;
				case MotionEvent.ACTION_HOVER_EXIT:
					Animation scaldown = AnimationUtils.loadAnimation(mContext, R.anim.scaledown);
					scaldown.setFillAfter(true);
					view.startAnimation(scaldown);
					break;
				}
				// Returning false leaves the hover event unconsumed for other handlers.
				return false;
			}
		});
	}
	public static void preventApkInstall(Context context) {
		Log.w(TAG, "Disabling apk installs");
		// Writes the host system property as the string "true"; allowApkInstall writes "false" to
		// the same key.
		SystemPropertiesProxy.set(context, "bst.tv.preventInstallation", "true");
	}
	
	public static void allowApkInstall(Context  context) {
		Log.w(TAG, "Enabling apk installs");
		SystemPropertiesProxy.set(context, "bst.tv.preventInstallation", "false");
	}
	/**
	 * Expects an object with a "data" array of objects, each with an "expired" string.
	 * {"data":[{"expired":"false"},{"expired":"true"}]} returns true at index 1.
	 */
	public static boolean isSubscriptionExpired(String json) {
		JSONArray jsonArray;
        try {
            JSONObject rec = new JSONObject(json);
            jsonArray = rec.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
            	if(jsonArray.getJSONObject(i).getString("expired").equals("true")) {
            		// Got an instance of expired key, return true
            		return true;
            	}
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse json for checking subscription status. Error: ");
            e.printStackTrace();
        }
        // If error occurs while parsing, return false
        return false;
	}
	public static void copyFile(File src, File dst) {
			try
			{
				// A missing source does nothing and creates no destination; an existing
				// destination is overwritten.
				if(src.exists()) {
					// Try-with-resources closes both streams even when a read or write throws.
					try (InputStream in = new FileInputStream(src);
						 OutputStream out = new FileOutputStream(dst)) {
						// Transfer bytes from in to out
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					}
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			} 
	}
}
