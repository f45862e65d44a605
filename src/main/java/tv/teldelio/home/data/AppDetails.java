/*
 * Turns an app details JSON response into a bean of public fields: title, package, description,
 * screenshot urls, icon and banner urls, and developer name. build() returns null when the success
 * flag is false or when a required key is missing or has the wrong type. Otherwise each optional
 * key is copied only when present, and screenshots stay an empty list when absent.
 */
package tv.teldelio.home.data;

import android.util.Log;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDetails {

    private static final String TAG = "bluestacksHome";

    public String pkg;

    public String title;

    public String description;

    public List<String> screenshots = Collections.emptyList();

    public String iconUrl;

    public String bannerIconUrl;

    public String developerName;

    /**
     * Create {@link AppDetails} from an app details json response.
     */
    public static AppDetails build(String jsonString) {
        AppDetails app = new AppDetails();
        try {
            JSONObject json = new JSONObject(jsonString);
            // A missing "success" key throws JSONException, which is caught below, so it also
            // yields null.
            if (!json.getBoolean("success")) {
                Log.d(TAG, "App details not found");
                return null;
            } else {
                // app_name, pkg_name and desc_short are required: getString throws when any of
                // them is absent, and the parse ends with null.
                json = json.getJSONObject("json");
                app.title = json.getString("app_name");
                app.pkg = json.getString("pkg_name");
                app.description = json.getString("desc_short");
                if(json.has("ss_urls")) {
                    if((json.getString("ss_urls") !=null) &&  !Strings.isNullOrEmpty(json.getString("ss_urls"))) {
                        app.screenshots = parseScreenshots(json.getString("ss_urls"));
                    }
                }
                if(json.has("banner_url")) {
                    if((json.getString("banner_url") !=null) &&  !Strings.isNullOrEmpty(json.getString("banner_url"))){
                        app.bannerIconUrl = json.getString("banner_url");
                    }
                }
                if(json.has("developerName")) {
                    if((json.getString("developerName") !=null) &&  !Strings.isNullOrEmpty(json.getString("developerName"))){
                        app.developerName = json.getString("developerName");
                    }
                }
                if(json.has("icon_url")) {
                        // Unlike the banner and developer keys, icon_url is copied even when its
                        // value is empty.
                        app.iconUrl = json.getString("icon_url");
                }
            }
        } catch (JSONException e) {
            // The message shows the fields read before the failure. If title and pkg were not
            // reached, it reads "null - null".
            Log.d(TAG, "Error parsing json for: " + app.toString(), e);
            return null;
        }
        return app;
    }

    /**
     * Splits on semicolons, trims each piece and drops the empty ones, so " a.png ;; b.png ; "
     * gives [a.png, b.png].
     */
    private static List<String> parseScreenshots(String screenShotsStr) {
        return Lists.newArrayList(Splitter.on(";").omitEmptyStrings().trimResults().split(
                screenShotsStr));
    }

    @Override
    public String toString() {
        return String.format("%s - %s", title, pkg);
    }
}
