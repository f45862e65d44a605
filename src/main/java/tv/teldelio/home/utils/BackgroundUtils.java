/*
 * Background helper bean for the home screen that reports usage and install stats over HTTP, keeps
 * launch counts and sessions in the greenDAO database, searches one app store, and refreshes a
 * redirect URL and cached JSON. The constructor reads the GUID, version and OEM once, and builds
 * the User-Agent that almost every stats request sends along with an x_oem header. The two
 * popular-app methods share state in preferences: the click call stores a server id under the app
 * id, and the later install call sends that id and then removes it. checkForRedirectUrl tries the
 * settings API first, then falls back to a worker thread that ends in a UI-thread retry of setup.
 */
package tv.teldelio.home.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.mirino.api.HCC;
import com.mirino.api.HDA;
import com.mirino.api.SystemPropertiesProxy;
import com.mirino.utils.AppSettingsApi;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.teldelio.home.TeldeLioMain;
import tv.teldelio.home.dao.RecentlyLaunched;
import tv.teldelio.home.dao.RecentlyLaunchedDao;
import tv.teldelio.home.dao.Sessions;
import tv.teldelio.home.dao.SessionsDao;
import tv.teldelio.home.data.AppStore;
import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.data.WebApp;
import tv.teldelio.home.db.DatabaseLoader;

@EBean
public class BackgroundUtils {
    private static final String TAG = "bluestacksHome";
    public static final boolean DBG = false;
    /**
     * Version from system properties, used in the User-Agent and base64-encoded in the sessions
     * upload.
     */
    private final String mVersion;
    /**
     * OEM resolved once at construction; sent as the x_oem header and, base64-encoded, in some
     * request bodies.
     */
    private String mOem;
    /**
     * Device GUID, sent in the sessions and install uploads and embedded in the User-Agent.
     */
    private final String mGuid;
    /**
     * Built once, so a version or GUID property change after construction is not reflected until a
     * new bean is created.
     */
    private String mUserAgent;
    private Context mContext;

    public BackgroundUtils(Context context) {

        // The third argument is the fallback passed when the property is missing; the same
        // fallback GUID is repeated in checkForRedirectUrl.
        mGuid = SystemPropertiesProxy.get(context, "bst.config.guid", "teldelio0-0000-0000-0000-teldelio00000");
        mVersion = SystemPropertiesProxy.get(context, "bst.config.version", "0.0.0.0000");
        // The format gives "<label>/<version>/<guid> gzip"; with the fallback version this reads
        // "<label>/0.0.0.0000/<guid> gzip".
        mUserAgent  = String.format("%s/%s/%s gzip", "BlueStacks", mVersion, mGuid);

        mContext = context;
        MyPrefs_ prefs = new MyPrefs_(mContext);
        mOem = Constants.getOEM(prefs, mContext);
    }

    /**
     * Uses the platform default charset, and Base64.DEFAULT wraps output at 76 characters and ends
     * it with a newline, so "abc" encodes to "YWJj\n"; the receiving servers get values in exactly
     * this form.
     */
    public static String getBase64Bytes(String str) {
        return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
    }

    /**
     * Runs the search synchronously on the caller's thread and returns a list that is never null.
     * Only one store package is handled; any other store yields an empty list. On a request or
     * parse failure, the list holds whatever entries were parsed before the failure.
     */
    public static ArrayList<WebApp> getSearchResultFromAppStore(final Context context,
                                                                String searchString,
                                                                AppStore appStore) {
        final ArrayList<WebApp> webApps = new ArrayList<>();

        // BAIDU
        if (appStore.pkg.equals("com.baidu.appsearch")) {
            Log.i(TAG, "searching in baidu app store");

            final Map<String, String> nvp = new HashMap<>();
            final JSONObject requestFieldsAndValues = new JSONObject();
            try {
                // The query is URL-encoded before it goes into the JSON, so the server receives
                // percent-encoded text; for example, "car race" becomes "car+race".
                requestFieldsAndValues.put("query", URLEncoder.encode(searchString, "UTF-8"));
                requestFieldsAndValues.put("channelId", "YOUR_CHANNEL_ID");
                requestFieldsAndValues.put("resNum", "20");
                requestFieldsAndValues.put("pageNum", "1");

                nvp.put("application/json", requestFieldsAndValues.toString());

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-type", "application/json");

                // Posts the JSON object as the raw request body with 5-second connect and read
                // timeouts; body() returns the whole response as a string.
                String returnedResultFromApi = HttpRequest.post("http://frsearch.duoku.com/MGameQuery/query.do")
                        .acceptJson()
                        .headers(headers)
                        .send(requestFieldsAndValues.toString())
                        .connectTimeout(5000)
                        .readTimeout(5000)
                        .body();

                // A null or empty reply skips parsing, and the method returns an empty list.
                if (!Strings.isNullOrEmpty(returnedResultFromApi)) {
                    // If the reply lacks "datas", getJSONArray throws; the outer catch handles it
                    // and no results are returned.
                    JSONArray appsArrayInJsonFromat = new JSONObject(returnedResultFromApi).getJSONArray("datas");

                    for (int i = 0; i < appsArrayInJsonFromat.length(); i++) {
                        // Each entry has its own try block, so a missing field only drops that
                        // entry. The add comes after every getString, so a partly filled WebApp is
                        // never added.
                        try {
                            JSONObject app = (JSONObject) appsArrayInJsonFromat.get(i);

                            final WebApp webApp = new WebApp();
                            webApp.appStore = appStore;
                            webApp.apkUrl = app.getString("apkUrl");
                            webApp.iconUrl = app.getString("bigIconUrl");
                            webApp.title = app.getString("name");
                            webApp.pkg = app.getString("packageName");
                            webApp.description = app.getString("desc");
                            webApp.searchIconUrl = app.getString("iconUrl");
                            webApps.add(webApp);

                            // Posts to the main looper to prefetch the icon into the image
                            // loader's cache. The null listener means nothing is notified, and
                            // searchIconUrl is preferred over iconUrl.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ImageLoader imageLoader = Utils.getImageLoader(context);
                                    imageLoader.loadImage((webApp.searchIconUrl == null)? webApp.iconUrl: webApp.searchIconUrl, null);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return webApps;
    }

    /**
     * Upserts one row per (package, activity) pair: a new row starts at count 1, and an existing
     * row is incremented; for example, a third launch moves 2 to 3. Both paths stamp the current
     * time.
     */
    @Background
    void recordAppLaunch(String pkgName, String activityName) {
        RecentlyLaunchedDao recentlyLaunchedDao = DatabaseLoader.getDaoSession(mContext).getRecentlyLaunchedDao();
        QueryBuilder<RecentlyLaunched> queryBuilder = recentlyLaunchedDao.queryBuilder();

        // The lock makes the read, increment and write one step for callers sharing this instance,
        // so two launches of the same pair cannot both see no row or lose an increment.
        synchronized (this) {
            // unique() expects at most one matching row; greenDAO throws if the pair has
            // duplicates.
            RecentlyLaunched recentlyLaunched = queryBuilder.where(queryBuilder.and(RecentlyLaunchedDao.Properties.PkgName.eq(pkgName), RecentlyLaunchedDao.Properties.ActivityName.eq(activityName))).unique();

            if (recentlyLaunched == null) {
                recentlyLaunched = new RecentlyLaunched();
                recentlyLaunched.setPkgName(pkgName);
                recentlyLaunched.setActivityName(activityName);
                recentlyLaunched.setLaunchCount(1L);
            } else {
                recentlyLaunched.setLaunchCount(recentlyLaunched.getLaunchCount() + 1L);
            }

            recentlyLaunched.setLastLaunched(Calendar.getInstance().getTime());
            // insertOrReplace covers both cases: it inserts the new row or overwrites the existing
            // one by its key.
            recentlyLaunchedDao.insertOrReplace(recentlyLaunched);
        }
    }

    /**
     * Sends the app's title and campaign URL as a form to the game manager's /offerUrl. Nothing is
     * sent when app is null or the game manager address property is empty.
     */
    @Background
    void postMagazineOfferUrl(WebApp app) {
        if (app == null) {
            Log.e(TAG, "app data null returning");
            return;
        }

        String gameManagerAddr = SystemPropertiesProxy.get(mContext, "bst.gamemanager.addr", "");

        Log.i(TAG, "gamemanager url: " + gameManagerAddr);
        if (Strings.isNullOrEmpty(gameManagerAddr)) {
            Log.e(TAG, "gamemanager url null found, returning");
            return;
        }

        String url = "http://" + gameManagerAddr + "/offerUrl";
        final Map<String, String> nvp = new HashMap<>();
        nvp.put("title", app.title);
        nvp.put("url", app.campaignUrl);
        // pkgName is left out entirely, rather than sent empty, when the app has no package.
        if (!Strings.isNullOrEmpty(app.pkg)) {
            nvp.put("pkgName", app.pkg);
        }

        try {
            // Only a connect timeout is set here, so the read wait uses the library default; only
            // HttpRequestException is caught.
            HttpRequest.post(url)
                    .form(nvp)
                    .connectTimeout(5000)
                    .body();
        } catch (HttpRequest.HttpRequestException hre) {
            hre.printStackTrace();
        }
    }

    /**
     * Reports a search keyword to the local agent's /logappsearch with the serial and MAC address
     * when they can be read. No timeouts are set, and any failure is only logged.
     */
    @Background
    void sendSearchAppStats(String keyword) {
        final Map<String, String> nvp = new HashMap<>();
        nvp.put("keyword", keyword);
        if (Constants.getSerialNumber() != null) {
            nvp.put("serial", Constants.getSerialNumber());
        }

        // A failure to read the MAC address is swallowed, so the request still goes out without
        // mac_addr.
        try {
            nvp.put("mac_addr", Constants.getMacAdress(mContext));
        } catch (Exception e) {
        }

        Log.d(TAG, "Sending search term "+keyword);
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", mUserAgent);
            headers.put("x_oem", mOem);

            // Unlike sendSearchAppClickStats, no fallback address is passed for the agent property
            // here.
            String url = "http://" + SystemPropertiesProxy.get(mContext, "bst.windowsAgent.addr") + "/logappsearch";
            HttpRequest.post(url)
                    .headers(headers)
                    .acceptGzipEncoding()
                    .uncompress(true)
                    .form(nvp)
                    .body();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Reports a click on a search result. App results carry "app_click" and the installed flag;
     * store results carry "app_store" and an empty is_installed.
     */
    @Background
    void sendSearchAppClickStats(String keyword,
                                 String pkg,
                                 boolean isApp,
                                 boolean isInstalled) {
        final Map<String, String> nvp = new HashMap<>();
        nvp.put("keyword", keyword);
        nvp.put("app_pkg", pkg);

        if (isApp) {
            nvp.put("is_installed", Boolean.toString(isInstalled));
            nvp.put("action", "app_click");
        } else {
            nvp.put("is_installed", "");
            nvp.put("action", "app_store");
        }
        // The final stats endpoint goes in the form's url field, while the request itself goes to
        // the agent's /PostHttpUrl path.
        nvp.put("url", "https://statsvc.example/stats/searchclickstats");
        nvp.put("stream_source", "home");

        Log.d(TAG, "Sending search click stats "+keyword);
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", mUserAgent);
            headers.put("x_oem", mOem);

            // A fixed host:port fallback is used when the agent address property is missing.
            String url = "http://" + SystemPropertiesProxy.get(mContext, "bst.windowsAgent.addr", "10.0.2.2:2861") + "/PostHttpUrl";
            HttpRequest.post(url)
                    .headers(headers)
                    .acceptGzipEncoding()
                    .uncompress(true)
                    .connectTimeout(5000)
                    .readTimeout(5000)
                    .form(nvp)
                    .body();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Reports a home-screen app click to the agent's /logappclick with the app's label, version
     * and a "Home<version>" click location.
     */
    @Background
    void sendAppClickStatToCloud(String pkgName) {
        String appName;
        String appVer;

        final PackageManager pm = mContext.getPackageManager();
        final MyPrefs_ prefs = new MyPrefs_(mContext);
        try{
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
            // If the package is not installed, the report still goes out with "UNKNOWN" and "n/a"
            // in place of the name and version.
            appName = packageInfo.applicationInfo.loadLabel(pm).toString();
            appVer = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e){
            Log.e(TAG, "Pkg not installed " + pkgName);
            appName = "UNKNOWN";
            appVer = "n/a";
        }

        String guestHomeVer = "n/a";
        try{
            guestHomeVer = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e){
            Log.e(TAG, "Pkg not installed " + mContext.getPackageName());
        }

        final Map<String, String> nvp = new HashMap<>();
        String url;
        try {
            nvp.put("appver", appVer);
            nvp.put("package", pkgName);
            nvp.put("appname", appName);
            // With a home app version of "1.2.3", clickloc becomes "Home1.2.3"; a failed lookup
            // gives "Homen/a".
            nvp.put("clickloc", "Home"+guestHomeVer);

            // Building the URL sits in its own try block; if it throws, the method returns without
            // sending anything.
            url = "http://" + SystemPropertiesProxy.get(mContext, "bst.windowsAgent.addr") + "/logappclick";
        } catch (Exception e) {
            Log.d(TAG, "Failed to send app click stats: ");
            e.toString();
            return;
        }

        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", mUserAgent);
            headers.put("x_oem", mOem);

            HttpRequest.post(url)
                    .headers(headers)
                    .acceptGzipEncoding()
                    .uncompress(true)
                    .form(nvp)
                    .body();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Acts only when sendPopularAppClickStatToCloud has stored a server id for this app; it sends
     * that id base64-encoded.
     */
    @Background
    void sendPopularAppInstallStatToCloud(String appId){
        if(null!= Utils.getPopularAppsPrefValue(mContext, appId)){
            String JsonString = null;
            final Map<String, String> nvp = new HashMap<>();
            nvp.put("id",getBase64Bytes(Utils.getPopularAppsPrefValue(mContext, appId)));
            // The stored id is removed before the request, so a failed post is not attempted again
            // for the same click.
            Utils.RemovePopularAppsPrefValue(mContext, appId);
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", mUserAgent);
            headers.put("x_oem", mOem);
            try {
                 JsonString = HttpRequest.post("https://statsvc.example/stats/popularappclickstats")
                        .headers(headers)
                        .acceptGzipEncoding()
                        .uncompress(true)
                        .form(nvp)
                        .body();
            }
            catch (Exception e){
            }
            // The reply is parsed only to detect a bad response: the success value is read and
            // discarded. A null reply from a failed post makes JSONObject throw and lands in the
            // generic catch.
            try{

                JSONObject obj= new JSONObject(JsonString);
                obj.getBoolean("success");
            }
            catch (JSONException e){
                e.printStackTrace();
                Log.e(TAG, "Error parsing JSON for popular app click status");
            }catch (Exception e){
                Log.e(TAG, "NullPointerException happend as JsonString is null");
            }

        }



    }

    /**
     * Reports a popular-app click with every field base64-encoded. A reply of success true with an
     * id stores that id under appId for the later install report.
     */
    @Background
    void sendPopularAppClickStatToCloud(String appId) {
        String guestHomeVer = "n/a";
        try{
            guestHomeVer = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e){
            Log.e(TAG, "Pkg not installed " + mContext.getPackageName());
        }

        final Map<String, String> nvp = new HashMap<>();
        nvp.put("app_pkg", getBase64Bytes(appId));
        nvp.put("home_app_ver",getBase64Bytes(guestHomeVer));
        nvp.put("oem", getBase64Bytes(mOem));
        String JsonString = null;

        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", mUserAgent);
        headers.put("x_oem", mOem);
        try {
            JsonString = HttpRequest.post("https://statsvc.example/stats/popularappclickstats")
                    .headers(headers)
                    .acceptGzipEncoding()
                    .uncompress(true)
                    .form(nvp)
                    .body();
        }
        catch (Exception e){
            Log.e(TAG,"Error happend while post request in sendPopularAppClickStatToCloud(String)");
        }
        try {
            JSONObject obj = new JSONObject(JsonString);
            boolean isSuccessful = obj.getBoolean("success");
            // The id is read before success is checked, so a reply without "id" throws and nothing
            // is stored even if success is true.
            String id = obj.getString("id");
            if (isSuccessful) {
                Utils.setPopularAppsPrefValue(mContext, appId, id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error parsing JSON for popular app click status");
        } catch (Exception e) {
            Log.e(TAG, "NullPointerException as JsonString was null in sendPopularAppClickStatToCloud(String)");
        }
    }

    /**
     * Same flow as sendAppClickStatToCloud, but the caller supplies the app name, no version is
     * looked up, and the path is /logwebappchannelclick.
     */
    @Background
    void sendWebChannelClickStatToCloud(String pkgName,
                                        String appName) {
        final PackageManager pm = mContext.getPackageManager();
        final MyPrefs_ prefs = new MyPrefs_(mContext);

        String guestHomeVer = "n/a";
        try{
            guestHomeVer = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e){
            Log.e(TAG, "Pkg not installed " + mContext.getPackageName());
        }

        final Map<String, String> nvp = new HashMap<>();
        String url;
        try {
            nvp.put("package", pkgName);
            nvp.put("appname", appName);
            nvp.put("clickloc", "Home"+guestHomeVer);

            url = "http://" + SystemPropertiesProxy.get(mContext, "bst.windowsAgent.addr")+ "/logwebappchannelclick";
        } catch (Exception e) {
            Log.d(TAG, "Failed to send app click stats: ");
            e.toString();
            return;
        }

        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", mUserAgent);
            headers.put("x_oem", mOem);

            HttpRequest.post(url)
                    .headers(headers)
                    .acceptGzipEncoding()
                    .uncompress(true)
                    .form(nvp)
                    .body();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Posts the SESSIONS rows (start, end, usage in seconds) to the stats server. Once it takes
     * them, all but the newest row are deleted; the newest is the session still being counted.
     */
    @Background
    public void sendTeldelioSessionsToCloud() {
        SessionsDao sessionsDao = DatabaseLoader.getDaoSession(mContext).getSessionsDao();
        // Ascending id order makes the last element the newest row, which the delete below keeps.
        List<Sessions> sessions = sessionsDao.queryBuilder().orderAsc(SessionsDao.Properties.Id).list();
        // With no rows, no request is made.
        if (sessions.isEmpty()) {
            return;
        }
        try {
            JSONArray data = new JSONArray();
            for (Sessions session : sessions) {
                // Each row becomes {"start", "end", "usage"}; the whole array is then serialised
                // and base64-encoded as one form field.
                data.put(new JSONObject().put("start", session.getStart_user_time())
                        .put("end", session.getEnd_user_time()).put("usage", session.getUsage()));
            }
            final Map<String, String> nvp = new HashMap<>();
            nvp.put("guid", getBase64Bytes(mGuid));
            nvp.put("version", getBase64Bytes(mVersion));
            nvp.put("oem", getBase64Bytes(mOem));
            nvp.put("sessions", getBase64Bytes(data.toString()));
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", mUserAgent);
            headers.put("x_oem", mOem);
            HttpRequest req = HttpRequest.post("https://statsvc.example/stats/homesessionstats")
                    .headers(headers).connectTimeout(5000).readTimeout(5000).form(nvp);
            // ok() is true only for HTTP 200; any other code leaves every row in place, so it is
            // sent again next time.
            if (req.ok()) {
                // Only rows from this query are deleted, so rows added during the upload survive.
                // For example, ids 1 to 5 delete 1 to 4 and keep 5, and a single row deletes
                // nothing.
                sessionsDao.deleteInTx(sessions.subList(0, sessions.size() - 1));
            } else {
                Log.e(TAG, "Sessions upload failed: " + req.code());
            }
        } catch (Exception e) {
            Log.e(TAG, "Sessions upload failed: " + e);
        }
    }

    /**
     * Posts the package just installed (the PACKAGE_ADDED intent's data) with its name and version.
     */
    @Background
    public void sendAppInstallStatToCloud(Context context, Intent intent) {
        // The intent data must be a "package:<name>" URI; its scheme-specific part is the package
        // name.
        String pkgName = intent.getData().getSchemeSpecificPart();
        String appName = "UNKNOWN";
        String appVer = "n/a";
        String guestHomeVer = "n/a";
        PackageManager pm = context.getPackageManager();
        // Both lookups share one try block, so if the new package cannot be found, the home
        // version also stays "n/a" and installloc becomes "Homen/a".
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
            appName = packageInfo.applicationInfo.loadLabel(pm).toString();
            appVer = packageInfo.versionName;
            guestHomeVer = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Pkg not installed " + pkgName);
        }
        final Map<String, String> nvp = new HashMap<>();
        // Every field is base64-encoded with getBase64Bytes, including the GUID.
        nvp.put("package", getBase64Bytes(pkgName));
        nvp.put("appname", getBase64Bytes(appName));
        nvp.put("appver", getBase64Bytes(appVer));
        nvp.put("installloc", getBase64Bytes("Home" + guestHomeVer));
        nvp.put("guid", getBase64Bytes(mGuid));
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", mUserAgent);
            headers.put("x_oem", mOem);
            HttpRequest.post("https://statsvc.example/stats/appinstallstats")
                    .headers(headers)
                    .acceptGzipEncoding()
                    .uncompress(true)
                    .connectTimeout(5000)
                    .readTimeout(5000)
                    .form(nvp)
                    .body();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Starts an app through HCC.runex. When activityName is null, it uses the package's launcher
     * activity, so the package must have a launch intent in that case.
     */
    @Background
    void launchAppViaHCC(String pkg, String activityName) {
        if (activityName == null) {
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(pkg);
            activityName = launchIntent.getComponent().getClassName();
        }
        HCC.runex(mContext, pkg, activityName);
    }

    @Background
    public void checkForVersionUpdate(Context context) {
        // The "0" fallback means the property is unset, and no check is done. The value is
        // lowercased before the comparison.
        String stableVersion = SystemPropertiesProxy.get(context, "bst.config.version", "0").toLowerCase();
        if ((stableVersion.equals("0") == false)) {
            String version = Utils.getSharedPrefValue(context, "appVersion");
            // On the first run the version is only stored. After that, a change both stores the
            // new value and marks the main instance's cache dirty; for example, a stored "4.1.0"
            // and a property of "4.2.0". This requires TeldeLioMain.mTeldelioMainInstance to be
            // set.
            if (version == null) {
                Utils.setSharedPrefValue(context, "appVersion", stableVersion);
            } else {
                if (!version.equals(stableVersion)) {
                    Utils.setSharedPrefValue(context, "appVersion", stableVersion);
                    TeldeLioMain.mTeldelioMainInstance.markCacheDirty();
                }
            }
        }
    }

    public void checkForRedirectUrl() {
        Log.i(TAG, "in checkForRedirectUrl");
        MyPrefs_ prefs = new MyPrefs_(mContext);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        boolean check = sharedPreferences.getBoolean("CHECK_FOR_REDIRECT_URL", true);
        if (!check) {
            Log.i(TAG, "redirect will not be checked from now on");
        } else {
            String responseFromApi = "";
            Map<String, String> userData = HDA.getUserData(mContext);

            try {
                responseFromApi = new AppSettingsApi()
                        .setCountry(SystemPropertiesProxy.get(mContext, "bst.config.country", "US").toUpperCase())
                        .setProductVersion(SystemPropertiesProxy.get(mContext, "bst.config.version"))
                        .setOem(SystemPropertiesProxy.get(mContext, "bst.config.oem"))
                        // bit 0x4000 of the features value enables the China CDN
                        .setUseChinaCdn((Constants.getAppsFeaturesBit(mContext) & HCC.BST_USE_CHINESE_CDN) != 0)
                        .setGlMode(SystemPropertiesProxy.get(mContext, "bst.config.GlMode", "-1").equals("1"))
                        .setGuid(SystemPropertiesProxy.get(mContext, "bst.config.guid", "teldelio0-0000-0000-0000-teldelio00000"))
                        .setEmail(userData.get("email"))
                        .setUserAgent(String.format("%s/%s/%s gzip", "BlueStacks", SystemPropertiesProxy.get(mContext, "bst.config.version"),
                                SystemPropertiesProxy.get(mContext, "bst.config.guid", "teldelio0-0000-0000-0000-teldelio00000")))
                        .setLocale(mContext.getResources().getConfiguration().locale.getLanguage())
                        .setFile("redirect_url.json")
                        .execute();

                // A redirect_url in the API reply is stored and the method returns, skipping the
                // fallback. A missing key, a null reply, or a caught HTTP or JSON error falls
                // through to the fallback.
                if (responseFromApi != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    JSONObject jsonObject = new JSONObject(responseFromApi);
                    if (!jsonObject.isNull("redirect_url")) {
                        editor.putString("REDIRECT_URL_PREFIX_PATH", jsonObject.getString("redirect_url"));
                        editor.putBoolean("CHECK_FOR_REDIRECT_URL", true);
                        editor.commit();
                        return;
                    } else {
                        Log.e(TAG, "Redirect url not found " + responseFromApi);
                    }
                }
            } catch (HttpRequest.HttpRequestException hre) {
                hre.printStackTrace();
            } catch (JSONException je) {
                je.printStackTrace();
            }

            // Fallback: walks the channel data URLs in order and uses the first that answers HTTP
            // 200. That URL is then fetched again to read redirect_url. If no URL answers, nothing
            // is written and setup is not retried.
            Runnable r = new Runnable() {
                public void run() {
                    String url = null;
                    List<String> urls = Constants.getChannelDataUrl(prefs, mContext, "redirect_url.json", false);
                    for (final String urlItr : urls) {
                        if (isUrlReadable(urlItr)) {
                            url = urlItr;
                            break;
                        }
                    }
                    if (url != null) {
                        Log.i(TAG, "url = " + url);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        String response = getRedirectUrlFromJson(url);
                        // An empty or missing redirect value leaves the stored prefix unchanged,
                        // but commit and the setup retry still run.
                        if (response != null && !response.isEmpty()) {
                            editor.putString("REDIRECT_URL_PREFIX_PATH", response);
                            editor.putBoolean("CHECK_FOR_REDIRECT_URL", true);
                        }
                        editor.commit();
                        callRetrySetup();
                    }
                }
            };

            // A plain thread, not the bean's background executor, carries the fallback so the
            // caller is not blocked by the network probes.
            Thread t = new Thread(r);
            t.start();
        }
    }

    @UiThread
    protected void callRetrySetup() {
        TeldeLioMain.mTeldelioMainInstance.retrySetup(new View(mContext));
    }

    /**
     * Asks the game manager to close the tab for pkg; does nothing when its address property is
     * empty. No timeouts are set.
     */
    @Background
    public void closeTab(String pkg) {
        String gameManagerAddr = SystemPropertiesProxy.get(mContext, "bst.gamemanager.addr", "");
        if (Strings.isNullOrEmpty(gameManagerAddr)) return;

        String url = "http://" + gameManagerAddr + "/closetab";
        final Map<String, String> nvp = new HashMap<>();
        nvp.put("package", pkg);

        Log.i(TAG, url);
        try {
            HttpRequest.post(url)
                    .form(nvp)
                    .body();
        } catch (HttpRequest.HttpRequestException hre) {
            hre.printStackTrace();
        }
    }

    /**
     * Fetches the URL with 5-second connect and socket timeouts and parses the body as JSON.
     * Returns redirect_url, or null for a non-200 status, a missing or JSON-null key, or an IO or
     * JSON error.
     */
    private String getRedirectUrlFromJson(String url) {
        HttpGet httpRequest = new HttpGet(url);
        final int HTTP_TIMEOUT = 5000;
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, HTTP_TIMEOUT);
        HttpClient client = new DefaultHttpClient(httpParameters);

        try {
            HttpResponse response = client.execute(httpRequest);
            if (response.getStatusLine().getStatusCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().
                        getContent(), "UTF-8"));

                String inputLine;
                StringBuilder stringBuilder = new StringBuilder();

                while ((inputLine = reader.readLine()) != null) {
                    stringBuilder.append(inputLine);
                    // The line separator added after each line keeps the text as received apart
                    // from line endings; it does not affect JSON parsing.
                    stringBuilder.append(System.getProperty("line.separator"));
                }
                reader.close();

                JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                if (!jsonObject.isNull("redirect_url")) {
                    return jsonObject.getString("redirect_url");
                } else {
                    Log.e(TAG, "Redirect url not found " + url);
                }
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Exception while getting url status " + url);
            ioe.printStackTrace();
        } catch (JSONException je) {
            Log.e(TAG, "Exception while reading redirect json file");
            je.printStackTrace();
        } finally {
            // Each call builds its own client, and shutting down its connection manager in finally
            // releases the connection on every path.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * True only for an HTTP 200 reply. The body is never read; the connection manager shutdown in
     * finally releases the connection.
     */
    private boolean isUrlReadable(String url) {
        HttpGet httpRequest = new HttpGet(url);
        final int HTTP_TIMEOUT = 5000;
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, HTTP_TIMEOUT);
        HttpClient client = new DefaultHttpClient(httpParameters);

        try {
            HttpResponse response = client.execute(httpRequest);
            if (response.getStatusLine().getStatusCode() == 200) {
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception while getting url status " + url);
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return false;
    }

    /**
     * Stores the downloaded JSON under path in the cache. A null or empty download is written as
     * "[]", so readers find an empty array instead of no file, and earlier cached content is
     * replaced.
     */
    @Background
    public void downloadJson(String url, String path) {
        String response = Utils.downloadJson(mContext, url);
        if (Strings.isNullOrEmpty(response)) {
            response = "[]";
        }

        Utils.writeFileToCache(mContext, path, response);
    }
}
