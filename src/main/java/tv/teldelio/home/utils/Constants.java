/*
 * Holds fixed names, preference keys and endpoint URLs, plus static helpers that read system
 * properties, shared preferences and device services. The central path builds ordered lists of
 * candidate JSON URLs. getChannelDataUrl joins a base from getAppplayerBaseUrl with the OEM,
 * country and product version, and the per-file helpers wrap it. getAppplayerBaseUrl uses a
 * redirect prefix stored in the MyPrefs preference file when that is switched on. Otherwise it
 * falls back to a CDN address cached in the static sCdnUrl. The remaining helpers return device
 * identifiers, giving sentinel strings or null when a source is absent.
 */
package tv.teldelio.home.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.mirino.api.HCC;
import com.mirino.api.SystemPropertiesProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import tv.teldelio.home.data.MyPrefs_;

public class Constants {
    public static final String LOG_TAG = "bluestacksHome";
    public static final String TAG = LOG_TAG;
    public static final String TELDELIO_DIRECTORY = ".gpopCache";
    public static final String FILE_TOP_APPS_JSON = "top_apps.json";
    public static final String FILE_CHANNEL_APPS_JSON = "channel_apps.json";
    public static final String FILE_CHANNEL_NAMES_JSON = "channel_names.json";
    public static final String HTTP_POST_THROUGH_AGENT_URL = "http://10.0.2.2:2861/PostHttpUrl";
    public static final int MYBLUESTACKS_CHANNEL_ID = 99;
    public static final String MYBLUESTACKS_PACKAGE_NAME = "com.pop.store";

    public static final String CHINA_APP_STORE_JSON_FILENAME = "app_store_list.json";
    public final static String CHINA_APP_STORES_JSON_URL =  "http://cdn-cn.appplayer.example/public/appsettings/Dynamic-Json/app_player/china/app_stores.minify.json";


    /**
     * Keys read from each store entry of the app store list JSON.
     */
    public static final String CHINA_APP_STORE_JSON_KEY_STORE_PKG = "store_pkg";
    public static final String CHINA_APP_STORE_JSON_KEY_STORE_NAME = "store_name";
    public static final String CHINA_APP_STORE_JSON_KEY_STORE_RANKING = "ranking";
    public static final String CHINA_APP_STORE_JSON_KEY_STORE_ENABLED = "enabled";

    public static final String SHARED_PREF_FILE = "homeSharedPref";
    public static final String BAIDU_APP_PACKAGE_NAME = "com.baidu.appsearch";
    public static final String POPULAR_APPS_PREF_FILE = "popularappspref";
    public static final String S2P_PREF_FILE = "s2pApps";

    private static final String BLUESTACKS_CLOUD_BASE = "https://cloud.appplayer.example";
    private static final String BLUESTACKS_CLOUD_APPSPOT_COM = "cloud.appplayer.example";
    public static final String OPASA_URL = "http://net.appplayer.example";
    public static final String JSON_KEY_REDIRECT_URL = "redirect_url";

    /**
     * Stats endpoints append fixed paths to the cloud base; for example, SEARCH_CLICK_STATS ends
     * in /stats/searchclickstats.
     */
    public static final String CC_GP_WEB_APP_CHANNEL_CLICK_STATS = BLUESTACKS_CLOUD_BASE + "/stats/gpwebappchannelclickstats";
    public static final String SEARCH_CLICK_STATS = BLUESTACKS_CLOUD_BASE + "/stats/searchclickstats";
    public static final String SEARCH_CLICK_ACTION_STORE_BUTTON_CLICKED = "app_store";
    public static final String SEARCH_CLICK_ACTION_APP_ICON_CLICKED = "app_click";
    public static final String POPULARAPP_CLICK_STATS = BLUESTACKS_CLOUD_BASE + "/stats/popularappclickstats";

    /**
     * SP_CHECK_FOR_REDIRECT_URL and SP_REDIRECT_URL_PREFIX_PATH are both read from the
     * SP_MYPREFS_FILE file, and both must be set for redirection to apply.
     */
    public static final String SP_FILE_TOP_APPS_JSON_DOWNLOADED = "top_apps_downloaded";
    public static final String SP_APP_VERSION = "appVersion";
    public static final String SP_MYPREFS_FILE = "MyPrefs";
    public static final String SP_CHECK_FOR_REDIRECT_URL = "CHECK_FOR_REDIRECT_URL";
    public static final String SP_REDIRECT_URL_PREFIX_PATH = "REDIRECT_URL_PREFIX_PATH";

    public static final String APP_CLICK_ID_PREF_FILE = "appClickIdStat";

    public static final String BAIDU_APP_STORE_APP_SEARCH_REQUEST_URL = "http://frsearch.duoku.com" + "/MGameQuery/query.do";
    public static final String BAIDU_APP_STORE_APP_SEARCH_RESULT_DATA_KEY_PACKAGE_NAME = "packageName";
    public static final String BAIDU_APP_STORE_APP_SEARCH_RESULT_DATA_KEY_NAME = "name";
    public static final String BAIDU_APP_STORE_APP_SEARCH_RESULT_DATA_KEY_DESC = "desc";
    public static final String BAIDU_APP_STORE_APP_SEARCH_RESULT_DATA_KEY_SEARCH_ICON_URL = "iconUrl";
    public static final String BAIDU_APP_STORE_APP_SEARCH_RESULT_DATA_KEY_ICON_URL = "bigIconUrl";
    public static final String BAIDU_APP_STORE_APP_SEARCH_RESULT_DATA_KEY_APK_URL = "apkUrl";

    /**
     * Header name and value that mark the search request body as JSON.
     */
    public static final String BAIDU_APP_STORE_APP_SEARCH_REQUEST_DATA_HEADER_COLUMN_CONTENT_TYPE = "Content-type";
    public static final String BAIDU_APP_STORE_APP_SEARCH_REQUEST_DATA_HEADER_CONTENT_TYPE = "application/json";

    /**
     * Body field names for the search request; the matching fixed values below are stored as
     * strings, asking for 20 results from page 1.
     */
    public static final String BAIDU_APP_STORE_APP_SEARCH_REQUEST_DATA_COLUMN_QUERY = "query";
    public static final String BAIDU_APP_STORE_APP_SEARCH_REQUEST_DATA_COLUMN_NUMBER_OF_RESULTS = "resNum";
    public static final String BAIDU_APP_STORE_APP_SEARCH_REQUEST_DATA_COLUMN_PAGE_NUMBER = "pageNum";
    public static final String BAIDU_APP_STORE_APP_SEARCH_REQUEST_DATA_COLUMN_CHANNEL_ID = "channelId";

    public static final String BAIDU_APP_STORE_APP_SEARCH_REQUEST_DATA_NUMBER_OF_RESULTS = "20";
    public static final String BAIDU_APP_STORE_APP_SEARCH_REQUEST_DATA_PAGE_NUMBER = "1";
    public static final String BAIDU_APP_STORE_APP_SEARCH_REQUEST_DATA_CHANNEL_ID = "5004166";

    /**
     * CDN base cached by getCdnUrl. Because it is public and static, any non-empty value placed
     * here is returned as-is, without reading the feature bits.
     */
    public static String sCdnUrl;

    public static enum InstallAction {
        S2P_SETUP, INSTALL_POPUP, NO_MARKET, DO_NOTHING
    }

    /**
     * A missing property gives the default "0", meaning no bits set. A non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static int getAppsFeaturesBit(Context context){
        return Integer.parseInt(SystemPropertiesProxy.get(context, "bst.config.appsfeatures", "0"));
    }

    /**
     * The CDN fallback ends in a slash, so callers can append path segments directly. A redirect
     * prefix is returned unchanged, so it must already carry its own trailing separator for the
     * appended paths to be well formed.
     */
    public static String getAppplayerBaseUrl(Context context) {
        String redirectUrl = getRedirectUrlFromPref(context);
        if (null == redirectUrl){
            redirectUrl = getCdnUrl(context) + "/public/appsettings/Dynamic-Json/app_player/";
        }
        return redirectUrl;
    }

    /**
     * Yields a prefix only when the check flag is true and a prefix string is stored. If either is
     * missing it returns null, which sends the caller to the CDN default.
     */
    private static String getRedirectUrlFromPref(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(Constants.SP_MYPREFS_FILE, Context.MODE_PRIVATE);

        boolean checkForRedirect = sharedPrefs.getBoolean(SP_CHECK_FOR_REDIRECT_URL, false);
        if (checkForRedirect) {
            // check for redirect url prefix path
            String redirectUrlPrefixPath = sharedPrefs.getString(SP_REDIRECT_URL_PREFIX_PATH, null);
            if (null != redirectUrlPrefixPath){
                return redirectUrlPrefixPath;
            }
        }
        return null;
    }

    /**
     * Computes the CDN address once and keeps it in sCdnUrl. Later calls skip the property read,
     * so a changed feature bitmask has no effect while the field holds a non-empty value.
     */
    private static String getCdnUrl(Context context){
        if(!TextUtils.isEmpty(sCdnUrl)) {
            return sCdnUrl;
        }
        else {
            sCdnUrl = "http://cdn.appplayer.example";
            int mAppsFeatures = getAppsFeaturesBit(context);
            // feature bit 0x4000 switches to the China CDN
            if((mAppsFeatures & HCC.BST_USE_CHINESE_CDN) != 0)
            {
                sCdnUrl = sCdnUrl.replace("cdn.appplayer.example", "cdn-cn.appplayer.example");
            }
            return sCdnUrl;
        }
    }

    /**
     * Returns candidate URLs for one file, most specific first. Unredirected, with base B, oem
     * acme, country us, version 4.1.2 and file f.json, it gives B+acme/us/4.1.2_f.json,
     * B+acme/us/4.1_f.json, B+acme/us/4_f.json, B+acme/us/f.json, then B+acme/4.1.2_f.json,
     * B+acme/4.1_f.json, B+acme/4_f.json and B+acme/f.json. That is 2n+2 entries for n version
     * parts.
     */
    public static List<String> getChannelDataUrl(MyPrefs_ prefs, Context context, String jSonFileName, boolean useBluestacksAsOem) {
        boolean isRedirected = false;

        // check for shared pref to get redirect url
        SharedPreferences sharedPrefs = context.getSharedPreferences(Constants.SP_MYPREFS_FILE, Context.MODE_PRIVATE);

        // check for redirect url prefix path
        String redirectUrlPrefixPath = sharedPrefs.getString(SP_REDIRECT_URL_PREFIX_PATH, null);
        // As in getAppplayerBaseUrl, the prefix counts only when SP_CHECK_FOR_REDIRECT_URL is true.
        if (redirectUrlPrefixPath != null && sharedPrefs.getBoolean(SP_CHECK_FOR_REDIRECT_URL, false)) {
            isRedirected = true;
        }

        Log.i(Constants.LOG_TAG, "isRedirected = " + isRedirected);


        List<String> data = new ArrayList<String>();

        String coemRegisted = getOEM(prefs, context);
        // Forcing the default replaces whatever OEM the preferences or property gave.
        if (useBluestacksAsOem) {
            coemRegisted = "bluestacks";
        }
        String countryRegisted = getCountry(prefs, context);
        String version = getProductVersion(context);
        Log.i("version", version);

        Log.d(Constants.LOG_TAG, "channel data: " +
                "oem = " + coemRegisted +
                " country = " + countryRegisted);

        // split takes a regex, so the dot is escaped. A version with no dots yields a single
        // component.
        String[] versionComopent = version.split("\\.");

        // Check for url file with version and country specific
        for (int i = versionComopent.length - 1; i >= 0; i--) {
            String versionTemp = "";
            for (int j = 0; j <= i; j++) {
                if (j != 0) versionTemp += ".";
                versionTemp += versionComopent[j];
            }
            // When redirected, every country-specific entry is left out.
            if (isRedirected == false) {
                data.add(getAppplayerBaseUrl(context) + coemRegisted + "/" + countryRegisted + "/" + versionTemp + "_" + jSonFileName);
            }
        }

        // Check for url file with country specific
        if (isRedirected == false) {
            data.add(getAppplayerBaseUrl(context) + coemRegisted + "/" + countryRegisted + "/" + jSonFileName);
        }

        // Check for url file with version specific
        for (int i = versionComopent.length - 1; i >= 0; i--) {
            String versionTemp = "";
            for (int j = 0; j <= i; j++) {
                if (j != 0) versionTemp += ".";
                versionTemp += versionComopent[j];
            }
            if (isRedirected == false) {
                data.add(getAppplayerBaseUrl(context) + coemRegisted + "/" + versionTemp + "_" + jSonFileName);
            }
            else {
                // Redirected paths drop both the OEM and the country. With prefix R and version
                // 4.1 this adds R4.1_f.json and then R4_f.json, and the common step adds Rf.json,
                // giving n+1 entries in all.
                data.add(getAppplayerBaseUrl(context) + versionTemp + "_" + jSonFileName);
            }
        }

        // Check for url from common folder
        if (isRedirected == false) {
            data.add(getAppplayerBaseUrl(context) + coemRegisted + "/" + jSonFileName);
        }
        else {
            data.add(getAppplayerBaseUrl(context) + jSonFileName);
        }

        return data;
    }

    /**
     * The overloads differ only in the file name and in whether the OEM segment is forced to the
     * default.
     */
    public static List<String> getChannelAppsUrl(MyPrefs_ prefs, Context context) {
        return getChannelDataUrl(prefs, context, FILE_CHANNEL_APPS_JSON, false);
    }

    public static List<String> getChannelAppsUrl(MyPrefs_ prefs, Context context, boolean useBluestackOem) {
        return getChannelDataUrl(prefs, context, FILE_CHANNEL_APPS_JSON, useBluestackOem);
    }

    public static List<String> getChannelNamesUrl(MyPrefs_ prefs, Context context) {
        return getChannelDataUrl(prefs, context, FILE_CHANNEL_NAMES_JSON, false);
    }

    public static List<String> getChannelNamesUrl(MyPrefs_ prefs, Context context, boolean useBluestackOem) {
        return getChannelDataUrl(prefs, context, FILE_CHANNEL_NAMES_JSON, useBluestackOem);
    }

    public static List<String> getMediaAppsUrl(MyPrefs_ prefs, Context context) {
        return getChannelDataUrl(prefs, context, "media_apps.json", false);
    }

    /**
     * The magazine offers feed; bst.config.testpromotion (Utils.testPromotion) picks the test feed.
     */
    public static String getPromotionUrl() {
        return BLUESTACKS_CLOUD_BASE + (Utils.testPromotion ? "/promotion/test/magazine_offers.json" : "/promotion/magazine_offers.json");
    }

    /**
     * Country-prefixed names come first. For country us, the first list targets us_top_apps.json,
     * and the full list for top_apps.json is then appended, which doubles the entry count.
     */
    public static List<String> getTopAppsUrl(MyPrefs_ prefs, Context context) {
        List<String> data = getChannelDataUrl(prefs, context, getCountry(prefs, context) + "_" + FILE_TOP_APPS_JSON, false);
        data.addAll(getChannelDataUrl(prefs, context, FILE_TOP_APPS_JSON, false));
        return data;
    }

    public static String getOEM(MyPrefs_ prefs, Context context) {
        // Lowercased because the value becomes a URL path segment. The oem set by ConfigListener
        // wins while overrideOem is on; when the property is missing, the default is "bluestacks".
        if (prefs.overrideOem().get() && !TextUtils.isEmpty(prefs.oem().get())) {
            return prefs.oem().get().toLowerCase();
        }
        return SystemPropertiesProxy.get(context, "bst.config.oem", "bluestacks").toLowerCase();
    }

    /**
     * Builds a fresh MyPrefs_ on each call, so callers that don't hold one still get the override
     * check.
     */
    public static String getOEM(Context context) {
        MyPrefs_ prefs = new MyPrefs_(context);
        return getOEM(prefs, context);
    }

    /**
     * Returns the lowercased country code from the system property; when it is missing, "ZZ"
     * becomes "zz".
     */
    public static String getCountry(MyPrefs_ prefs, Context context) {
        return SystemPropertiesProxy.get(context, "bst.config.country", "ZZ").toLowerCase();
    }

    public static String getCountry(Context context) {
        MyPrefs_ prefs = new MyPrefs_(context);
        return getCountry(prefs, context);
    }

    public static String getProductModel(Context context) {
        return SystemPropertiesProxy.get(context, "ro.product.model");
    }

    public static String getProductVersion(Context context) {
        return SystemPropertiesProxy.get(context, "bst.config.version");
    }

    /**
     * A missing property defaults to "release", so this returns true unless the property holds
     * some other value. The comparison is case-sensitive, so "Release" yields false.
     */
    public static Boolean isReleaseBuild(Context context) {
        String PROPERTY_RELEASE_MODE_KEY = "ro.product.releasemode";
        String PROPERTY_RELEASE_MODE_VALUE = "release";
        String releaseMode = SystemPropertiesProxy.get(context, PROPERTY_RELEASE_MODE_KEY, PROPERTY_RELEASE_MODE_VALUE);
        if (PROPERTY_RELEASE_MODE_VALUE.equals(releaseMode)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the overrideFeatures preference from a freshly built MyPrefs_.
     */
    public static boolean isFeatureShowGP(Context context) {
        MyPrefs_ prefs = new MyPrefs_(context);
        return prefs.overrideFeatures().get();
    }

    /**
     * Reads the showGooglePlay preference from a freshly built MyPrefs_.
     */
    public static boolean featureShowGP(Context context) {
        MyPrefs_ prefs = new MyPrefs_(context);
        return prefs.showGooglePlay().get();
    }

    /**
     * Returns the name of the first account, in the order getAccounts lists them, whose type
     * matches ignoring case. If no account matches, it returns the sentinel "NOT_REGISTERED".
     */
    public static String getRegisteredEmail(Context context) {
        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accs = am.getAccounts();
        for (Account ac : accs) {
            if (ac.type.equalsIgnoreCase("com.google")) {
                return ac.name;
            }
        }
        return "NOT_REGISTERED";
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns "NO_WIFI" when there is no connection info or no address, so this method's own
     * branches never hand back null.
     */
    public static String getMacAdress(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        if (wifiInf != null && wifiInf.getMacAddress() != null) return wifiInf.getMacAddress();
        else return "NO_WIFI";
    }

    /**
     * Returns "NO_BLUETOOTH" when there is no default adapter; otherwise it returns the adapter's
     * address.
     */
    public static String getBluetoothMacAddress() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) return "NO_BLUETOOTH";
        return mBluetoothAdapter.getAddress();
    }

    /**
     * Reads only the first line of a fixed sysfs file and returns null when that file is absent.
     * If reading throws, the exception is dropped and strLine is returned as it stood, which is
     * null unless readLine had already succeeded.
     */
    public static String getSerialNumber() {
        File serNO = new File("/sys/devices/platform/rk29xxnand/serial_number");
        String strLine = null;
        if (!serNO.exists()) return null;
        try {
            FileReader fstream = new FileReader(serNO);
            BufferedReader in = new BufferedReader(fstream);
            strLine = in.readLine();
            in.close();

        } catch (Exception e) {
        }
        return strLine;
    }

}
