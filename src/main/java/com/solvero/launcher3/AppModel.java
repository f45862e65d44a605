/*
 * Holds one promoted app parsed from a JSON record, plus the download state that DownloadApp later
 * changes on it. Instances come only from build, which reads required and optional keys and copies
 * keywords. When a landing URL and a context are present, build also appends device and version
 * tracking values to that URL, or swaps in a filled interpolated URL. After build, only the
 * download id and the status change, through their setters; every other field is read through
 * getters. A record missing a required key yields null rather than a partial model.
 */
package com.solvero.launcher3;

import android.content.Context;
import android.content.pm.PackageManager;

import com.mirino.api.SystemPropertiesProxy;
import com.google.common.base.Strings;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppModel implements Serializable {

    //Following values needs to be set during initialisation
    private String pkg;            // Application package name
    private String name;           // Application title
    private String iconUrl;
    private String cdnUrl;
    private int rank;
    private String landingUrl;
    private String offerType;
    private String webUrl;
    private String interpolatedLandingUrl;
    /**
     * Set to -1 by build until a DownloadManager request is enqueued for this app.
     */
    private long downloadManagerId;
    /**
     * Starts at 0; DownloadApp sets 1 once the download is enqueued, 2 once the package is found
     * installed or its install command runs, and 0 again on cancel.
     */
    private int status;
    /**
     * Stays null when the record has no keywords array.
     */
    private String[] keywords;
    private String impressionUrl;


    /**
     * Private so that build is the only way to create a model.
     */
    private AppModel() {
    }

    /**
     * Builds an {@link AppModel} object from given json String.
     * Developers adding a new property can use this method to extract content from json and set properties of AppModel accordingly.
     *
     * @param mContext A context, so that system properties can be read
     * @param content  is of format-
     *                 {
     *                 "pkgName": "com.gameloft.android.ANMP.GloftDMAM",
     *                 "title": "Dungeon Hunter",
     *                 "imgUrl": "...",
     *                 "apkUrl": "...",
     *                 "rank": 1
     *                 }
     */
    public static AppModel build(Context mContext, String content) {
        AppModel appModel = null;
        try {
            JSONObject configobj = new JSONObject(content);
            appModel = new AppModel();
            // pkgName, title and rank are required: getString and getInt throw JSONException when
            // a key is missing, and the catch below turns that into a null result. The optString
            // calls return empty strings for absent keys instead.
            appModel.pkg = configobj.getString("pkgName");
            appModel.name = configobj.getString("title");
            // Prefers imgUrl, then iconUrl, then an empty string.
            appModel.iconUrl = configobj.optString("imgUrl", configobj.optString("iconUrl", ""));
            appModel.cdnUrl = configobj.optString("apkUrl");
            appModel.rank = configobj.getInt("rank");
            appModel.offerType = configobj.optString("offer_type");
            appModel.landingUrl = configobj.optString("landingUrl");
            appModel.webUrl = configobj.optString("webUrl");
            appModel.interpolatedLandingUrl = configobj.optString("interpolated_landing_url");
            // A fresh model has no download id and status 0.
            appModel.downloadManagerId = -1;
            appModel.impressionUrl = configobj.optString("impressionUrl");
            appModel.status = 0;

            JSONArray jsonKeywordsArray = configobj.optJSONArray("keywords");
            if (jsonKeywordsArray != null) {
                appModel.keywords = new String[jsonKeywordsArray.length()];
                for (int i = 0; i < jsonKeywordsArray.length(); i++) {
                    appModel.keywords[i] = jsonKeywordsArray.getString(i);
                }
            }

            // Adding tracking parameters to the landing URL
            if (!Strings.isNullOrEmpty(appModel.landingUrl) && mContext != null) {
                String device_id = null;
                if (Launcher.adInfo != null) {
                    device_id = Launcher.adInfo.getId();
                }

                String mguid = SystemPropertiesProxy.get(mContext, "bst.config.guid", "teldelio0-0000-0000-0000-teldelio00000");
                String home_app_ver = "";
                try {
                    home_app_ver = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String prod_ver = SystemPropertiesProxy.get(mContext, "bst.config.version", "0.0.0.0000");

                appModel.landingUrl += "&google_aid=" + device_id;
                appModel.landingUrl += "&source={source};" + mguid + ";" + prod_ver + ";" + home_app_ver;

                // Runs only when every value is non-null, because String.replace throws on a null
                // replacement. The two placeholders are appended first so the replaces below fill
                // them, e.g. "u?d={device_id};{guid}" becomes "u?d=ID;G;P;H". The result then
                // replaces landingUrl entirely, dropping the parameters appended above.
                if (!Strings.isNullOrEmpty(appModel.interpolatedLandingUrl) && device_id != null && mguid != null && prod_ver != null && home_app_ver != null) {
                    appModel.interpolatedLandingUrl += ";{prod_ver};{home_app_ver}";
                    appModel.interpolatedLandingUrl = appModel.interpolatedLandingUrl.replace("{device_id}", device_id);
                    appModel.interpolatedLandingUrl = appModel.interpolatedLandingUrl.replace("{guid}", mguid);
                    appModel.interpolatedLandingUrl = appModel.interpolatedLandingUrl.replace("{home_app_ver}", home_app_ver);
                    appModel.interpolatedLandingUrl = appModel.interpolatedLandingUrl.replace("{prod_ver}", prod_ver);
                    appModel.landingUrl = appModel.interpolatedLandingUrl;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Discards any partly filled model so callers see only null or a complete one.
            appModel = null;
        }
        return appModel;
    }


    public String getCdnUrl() {
        return cdnUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String toString() {
        // E.g. "com.x : X" for package com.x titled X.
        return pkg + " : " + name;
    }

    public String getName() {
        return name;
    }

    public String getPkg() {
        return pkg;
    }

    public int getRank() {
        return rank;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public String getOfferType() {
        return offerType;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setDownloadManagerId(long id) {
        downloadManagerId = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getDownloadManagerId() {
        return downloadManagerId;
    }

    public int getStatus() {
        return status;
    }

    public String getInterpolatedLandingUrl() {
        return interpolatedLandingUrl;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

}
