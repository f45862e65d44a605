/*
 * Launcher helpers: package lookups through PackageManager, reading an app-private file, an
 * internet reachability probe, and statistics posts to an agent whose address comes from a system
 * property. One lazily created instance keeps the Context and the id, version and OEM values read
 * once from system properties when it is built. Each posting method starts its own thread, builds
 * a form map and posts it with HttpRequest, sending the stored User-Agent and OEM values as
 * headers. The static helpers need only the Context passed in, but the instance methods read
 * mContext, so the first getInstance call must pass a non-null Context.
 */
package com.solvero.launcher3.custom;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.mirino.api.SystemPropertiesProxy;
import com.github.kevinsawicki.http.HttpRequest;
import com.solvero.launcher3.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils
{

	/**
	 * Version, user agent, id and OEM are filled only by the Context constructor; with a null
	 * Context they stay null and are sent as null header values.
	 */
	String mVersion;
	String mUserAgent;
	String mGuid;
	String mOem;
	Context mContext;

	/**
	 * Shared instance; the Context given on the first getInstance call is the one every later
	 * caller gets.
	 */
	static Utils mInstance = null;

	private Utils(){
		this(null);
	}

	/**
	 * Each property read falls back to its default when unset, and the user agent is built after
	 * the version and id because it embeds both, e.g. version "1.2" and id "abc" give
	 * "<name>/1.2/abc gzip".
	 */
	private Utils(Context c){
		mContext = c;
		if (mContext != null)
		{
			mGuid = SystemPropertiesProxy.get(mContext, "bst.config.guid", "teldelio0-0000-0000-0000-teldelio00000");
			mVersion = SystemPropertiesProxy.get(mContext, "bst.config.version", "0.0.0.0000");
			mUserAgent = String.format("%s/%s/%s gzip", "BlueStacks", mVersion, mGuid);
			mOem = SystemPropertiesProxy.get(mContext, "bst.config.oem", "bluestacks");            
		}
	}

	public static Utils getInstance(Context c)
	{
		// Only the first call builds the instance; the Context argument of every later call is
		// ignored.
		if (mInstance == null)
		{
			mInstance = new Utils(c);
		}
		return mInstance;
	}

	/**
	 * A package name appears once for each launcher activity it declares, so an app with two
	 * launcher icons is listed twice; a null PackageManager gives an empty list instead of a
	 * query.
	 */
	public List<String> getApplicationsPackageNames()
	{
		List<String> installedPackageNameList;
		PackageManager pm;
		pm = mContext.getPackageManager();
		if (pm == null)
		{
			installedPackageNameList = new ArrayList<String>();
			return installedPackageNameList;
		}
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
		installedPackageNameList = new ArrayList<>();
		for (ResolveInfo ri : pkgAppsList)
		{
			installedPackageNameList.add(ri.activityInfo.packageName);
		}
		return installedPackageNameList;
	}

	public boolean isPackageInstalled(String packagename, PackageManager pm)
	{
		// The flag starts true and is cleared only when the lookup throws NameNotFoundException or
		// the PackageManager is null.
		boolean found = true;
		if (pm != null)
		{
			try
			{
				pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			}
			catch (NameNotFoundException e)
			{
				found = false;
			}
		}
		else
		{
			Log.i("TorqueLauncher", "PM is null.");
			found = false;
		}
		return found;
	}

	/**
	 * Reads the file one byte at a time and appends each byte as one char, so byte 0x41 becomes
	 * 'A'; a missing file or any read error yields an empty string rather than null.
	 */
	public static String readCachedFile(Context context, String filePath)
	{
		StringBuffer cachedFileBuffer = new StringBuffer();
		try
		{
			FileInputStream fin = context.openFileInput(filePath);
			int c;
			while ((c = fin.read()) != -1)
			{
				cachedFileBuffer.append((char) c);
			}
			fin.close();
			return cachedFileBuffer.toString();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return "";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * GET_ACTIVITIES is requested only as part of the lookup; the result is never read, and
	 * success alone means installed.
	 */
	public static boolean isInstalled(Context c, String pkgName)
	{
		boolean isInstalled = false;
		PackageManager pm = c.getPackageManager();
		try
		{
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			isInstalled = true;
		}
		catch (NameNotFoundException e)
		{
			isInstalled = false;
		}
		return isInstalled;
	}
	
	public static boolean isLatestMarketInstalled(Context c)
	{
		boolean flag = false;
		PackageManager pm = c.getPackageManager();
		try {
			// A missing framework package, or on Ice Cream Sandwich and later its login package,
			// throws, lands in the empty catch and gives false before the store version is
			// checked.
			PackageInfo gmPInfo = pm.getPackageInfo("com.google.android.gsf", 0); //Google Service Framework
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				gmPInfo = pm.getPackageInfo("com.google.android.gsf.login", 0);
			}
			PackageInfo pInfo = pm.getPackageInfo("com.android.vending", 0);
			int versionCode = pInfo.versionCode;
			Log.d("TorqueLauncher", "p2dm: market installed, versionCode: "+ versionCode);
			
			// Only a store versionCode at or above this threshold counts, so 8011014 returns false
			// and 8011015 returns true.
			if (versionCode >= 8011015) {
				return true;
			}
		} catch (Exception e) {
		}
		Log.d("TorqueLauncher", "p2dm: market not installed");
		return flag;
	}
	
	/**
	 * Runs on a new thread so the caller never waits on the network; nothing is returned and the
	 * server response is discarded.
	 */
	public void sendAppClickStatToCloud(final String pkgName)
	{
		new Thread(new Runnable(){                    
			@Override
			public void run()
			{
				PackageManager pm = mContext.getPackageManager();

				// Placeholders stay in the form when the clicked package cannot be found, so the
				// click is still reported.
				String appName = "UNKNOWN";
				String appVersion = "n/a";
				try
				{
					PackageInfo pi = pm.getPackageInfo(pkgName, 0);
					appName = pi.applicationInfo.loadLabel(pm).toString();
					appVersion = pi.versionName;
				}
				catch (NameNotFoundException e)
				{
					Log.e("TorqueLauncher", "Pkg not installed "+pkgName);
				}

				String launcherVersion = "n/a";
				try
				{
					PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
					launcherVersion = pi.versionName;
				}
				catch (NameNotFoundException e)
				{
					Log.e("TorqueLauncher", "Pkg not installed "+mContext.getPackageName());
				}
				
				// Sending stats to the windows agent
				Map<String, String> nvp = new HashMap<String, String>();
				String clickStatsUrl = "";

				try {
					nvp.put("appver", appVersion);
					nvp.put("package", pkgName);
					nvp.put("appname", appName);
					// The launcher's own versionName is appended to "Home", e.g. "1.2" gives
					// "Home1.2", or "Homen/a" when it is unknown.
					nvp.put("clickloc", "Home"+launcherVersion);
					// The source is the app name lowercased with spaces turned into underscores,
					// e.g. "My Launcher" becomes "my_launcher".
					String strSource = mContext.getResources().getString(R.string.application_name).
							toLowerCase().replace(" ", "_");
					nvp.put("source", strSource);
					String addr = SystemPropertiesProxy.get(mContext, "bst.windowsAgent.addr");
					clickStatsUrl = "http://"+addr+"/logappclick";
				} catch (Exception e) {
					Log.d("TorqueLauncher", "Failed to send app click stats: ");
					// Any failure while building the form or reading the agent address ends the
					// thread before a request is made.
					return;
				}

				try {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("User-Agent", mUserAgent);
					headers.put("x_oem", mOem);
					String result = HttpRequest.post(clickStatsUrl)
							.headers(headers)
							.acceptGzipEncoding()
							.uncompress(true)
							.form(nvp)
							.body();
				} catch (Exception e) {
					Log.d("TorqueLauncher", e.toString());
				}
			}
		}).start();
	}
	
	/**
	 * For an app result is_installed carries the caller's flag and the action is app_click; for
	 * any other result it is empty and the action is app_store.
	 */
	public void sendSearchAppClickStats(final String keyword, final String pkg,
			final boolean isApp, final boolean isInstalled){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> nvp = new HashMap<String, String>();
				
				nvp.put("keyword", keyword);
				nvp.put("app_pkg", pkg);
				
				if(isApp){
					nvp.put("is_installed", Boolean.toString(isInstalled));
					nvp.put("action", "app_click");
				}
				else{
					nvp.put("is_installed", "");
					nvp.put("action", "app_store");
				}
				
				// The stats URL travels as a form field; the request itself goes to the agent's
				// PostHttpUrl endpoint.
				nvp.put("url", "https://cloud-stats.example/stats/searchclickstats");
				String strSource = mContext.getResources().getString(R.string.application_name).
						toLowerCase().replace(" ", "_");
				nvp.put("stream_source", strSource);
				
				Log.d("TorqueLauncher", "Sending search click stats " + keyword);
				
				try {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("User-Agent", mUserAgent);
					headers.put("x_oem", mOem);
					// Unlike the other posts, a default agent address is supplied, and connect and
					// read each time out after 5000 ms.
					String searchclickstatsUrl = "http://" + SystemPropertiesProxy.get(mContext, "bst.windowsAgent.addr", "10.0.2.2:2861") + "/PostHttpUrl";
					String result = HttpRequest.post(searchclickstatsUrl)
							.headers(headers)
							.acceptGzipEncoding()
							.uncompress(true)
							.connectTimeout(5000)
							.readTimeout(5000)
							.form(nvp)
							.body();
				} catch (Exception e) {
					Log.e("TorqueLauncher", e.toString());
				}
			}
		}).start();
		
	}
	
	public void sendSearchAppStats(final String keyword){

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> nvp = new HashMap<String, String>();
				
				nvp.put("keyword", keyword);
				// The serial field is sent only when a serial number is available.
				if (Constant.getSerialNumber() != null ) {
					nvp.put("serial", Constant.getSerialNumber());
				}
				
				// A failed MAC address lookup is swallowed and the mac_addr field is simply left
				// out.
				try {
					String macAddress = Constant.getMacAdress(mContext);
					nvp.put("mac_addr", macAddress);
				} catch (Exception e) {
				}
				
				String strSource = mContext.getResources().getString(R.string.application_name).
						toLowerCase().replace(" ", "_");
				nvp.put("source", strSource);
				
				Log.d("TorqueLauncher", "Sending search term " + keyword);
				
				try {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("User-Agent", mUserAgent);
					headers.put("x_oem", mOem);
					String addr = SystemPropertiesProxy.get(mContext, "bst.windowsAgent.addr");
					String searchLogUrl = "http://"+addr+"/logappsearch";
					String result = HttpRequest.post(searchLogUrl)
							.headers(headers)
							.acceptGzipEncoding()
							.uncompress(true)
							.form(nvp)
							.body();
				} catch (Exception e) {
					Log.e("TorqueLauncher", e.toString());
				}
			}
		}).start();
	}
	
	/**
	 * Same flow as the app click report, but the app name comes from the caller, no app version is
	 * sent, and the endpoint is logwebappchannelclick.
	 */
	public void sendWebChannelClickStatToCloud(final String pkgName, final String appName)
	{
		new Thread(new Runnable(){                    
			@Override
			public void run()
			{
				PackageManager pm = mContext.getPackageManager();

				String launcherVersion = "n/a";
				try
				{
					PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
					launcherVersion = pi.versionName;
				}
				catch (NameNotFoundException e)
				{
					Log.e("TorqueLauncher", "Pkg not installed "+mContext.getPackageName());
				}
				
				// Sending stats to the windows agent
				Map<String, String> nvp = new HashMap<String, String>();
				String clickStatsUrl = "";

				try {
					nvp.put("package", pkgName);
					nvp.put("appname", appName);
					nvp.put("clickloc", "Home"+launcherVersion);
					String strSource = mContext.getResources().getString(R.string.application_name).
							toLowerCase().replace(" ", "_");
					nvp.put("source", strSource);
					String addr = SystemPropertiesProxy.get(mContext, "bst.windowsAgent.addr");
					clickStatsUrl = "http://"+addr+"/logwebappchannelclick";
				} catch (Exception e) {
					Log.d("TorqueLauncher", "Failed to send app click stats: ");
					return;
				}

				try {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("User-Agent", mUserAgent);
					headers.put("x_oem", mOem);
					String result = HttpRequest.post(clickStatsUrl)
							.headers(headers)
							.acceptGzipEncoding()
							.uncompress(true)
							.form(nvp)
							.body();
				} catch (Exception e) {
					Log.d("TorqueLauncher", e.toString());
				}
			}
		}).start();
	}
	
	/**
	 * Checks whether the internet is reachable by connecting to a
	 * well-known site.
	 * 
	 * @param context
	 *            instance
	 * @return true if internet connection available false otherwise
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Without a ConnectivityManager the method reports no connection without trying the
		// network.
		if (connectivityManager == null) {
			return false;
		}

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if ((activeNetInfo == null) || (activeNetInfo.isConnected() == false)) {
		}

		Log.i("TorqueLauncher", "Checking Internet connection before showing pay or install pop up.");
		boolean result = false;
		HttpURLConnection urlc = null;

		// The answer comes from a real HTTP request with 3000 ms connect and read timeouts, not
		// from the connectivity state.
		try {
			urlc = (HttpURLConnection) (new URL("http://www.apple.com/")
					.openConnection());
			urlc.setConnectTimeout(3000);
			urlc.setReadTimeout(3000);
			urlc.connect();

			// A 302 redirect counts as reachable as well as 200, while a status such as 404 or 503
			// gives false.
			if (urlc.getResponseCode() == 200
					|| urlc.getResponseCode() == 302) {
				result = true;
				Log.i("TorqueLauncher", "Internet is available. ResponseCode : " + urlc.getResponseCode());
			} else {
				Log.i("TorqueLauncher", "Internet is not available.");
			}

		} catch (MalformedURLException e) {
			Log.e("TorqueLauncher", "MalFormedURL exception while checking Internet connection: ", e);

		} catch (IOException e) {
			Log.e("TorqueLauncher", "IOException while checking Internet connection: ", e);
			// An I/O failure such as a timeout or an unresolved host returns false; the disconnect
			// in finally still runs first.
			return false;
		} finally {
			urlc.disconnect();
		}
		return result;
	}
}
