/*
 * Parses an update check response into an optional system update url and a list of apps that have
 * updates. The constructor reads the "system" object first, then the "apps" object. A
 * JSONException at any point is logged and keeps whatever was parsed before it, so a failure in
 * the system part leaves both fields unset.
 */
package tv.teldelio.home.data;

import android.util.Log;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBean {

    /**
     * Representation of a single app available for update.
     */
    public class App {

        public String pkg;

        public String appName;

        public String appIconUrl;

        public String apkUrl;

        public int appVersion;

    }

    private static final String TAG = "bluestacksHome";

    private String mSystemUrl = null;

    private List<App> mApps;

    public UpdateBean(JSONObject jsonObject) {
        try {
            JSONObject systemUpdates = jsonObject.getJSONObject("system");
            if (systemUpdates.getBoolean("available")) {
                mSystemUrl = systemUpdates.getString("url");
            }

            JSONObject appUpdates = jsonObject.getJSONObject("apps");
            // mApps is created only when apps are marked available, so getApps() returns null
            // otherwise. An empty data array gives an empty list, which isAppUpdatesAvailable()
            // reports as false.
            if (appUpdates.getBoolean("available")) {
                JSONArray appsJson = appUpdates.getJSONArray("data");
                mApps = new ArrayList<App>();
                for (int i = 0; i < appsJson.length(); i++) {
                    JSONObject appJson = appsJson.getJSONObject(i);
                    // App is an inner class, so each instance holds a reference to this
                    // UpdateBean.
                    App app = new App();
                    app.pkg = appJson.getString("pkg");
                    app.apkUrl = appJson.getString("url");
                    app.appName = appJson.getString("name");
                    app.appIconUrl = appJson.getString("icon");
                    app.appVersion = appJson.getInt("version");
                    mApps.add(app);
                }
            }

        } catch (JSONException e) {
            Log.d(TAG, "Failed to parse json " + jsonObject.toString(), e);
        }
    }

    public boolean isSystemUpdateAvailable() {
        return !Strings.isNullOrEmpty(mSystemUrl);
    }

    public boolean isAppUpdatesAvailable() {
        return mApps != null && !mApps.isEmpty();
    }

    public String getSystemUpdateUpdateUrl() {
        return mSystemUrl;
    }

    public List<App> getApps() {
        return mApps;
    }

}
