/*
 * Loads up to three InMobi native ads and splices the loaded ones into a JSON array of feed
 * entries. run checks the OEM and home conditions, initializes the SDK once, and starts a load for
 * each empty slot. The shared listener inflates a view for each successful ad into the captured
 * root view. addAdToJson turns each loaded ad's content into a feed entry and records title-to-ad
 * pairs, which HandleClick uses for click reporting. The enabled flag starts true and only run can
 * clear it.
 */
package tv.teldelio.home.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMNative;
import com.inmobi.monetization.IMNativeListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.teldelio.home.R;

public class AdHandler {
    /**
     * Sizes nativeAds and bounds the load loop in run.
     */
    public static final int maxAds = 3;

    public static ViewGroup adViewGroup = null;

    private static Context context = null;
    private static boolean initDone = false;
    private static boolean enabled = true;
    public static IMNative[] nativeAds = new IMNative[maxAds];
    /**
     * Rebuilt on each addAdToJson call and keyed by ad title.
     */
    private static HashMap<String, IMNative> adMapping = new HashMap<String, IMNative>();

    static IMNativeListener nativeListener = new IMNativeListener() {
        @Override
        public void onNativeRequestSucceeded(final IMNative adNativeWrapped) {
            Log.d("inmobi", "sponsored content: " + adNativeWrapped.getContent());

            try {
                // Inflate the wrapped view
                View adView = LayoutInflater.from(context).inflate(R.layout.ad_view, adViewGroup, false);
                adViewGroup.addView(adView);

                // Attach the wrapped view
                adNativeWrapped.attachToView((RelativeLayout)adView);

                Log.d("inmobi", "ad attached to view");
            } catch (Exception e) {
                // A failure here, such as ad_view's root not being a RelativeLayout, is only
                // logged; the ad keeps its slot and can still be inserted into the JSON.
                Log.e("inmobi", "Error: " + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onNativeRequestFailed(IMErrorCode errorCode) {
            // The failed IMNative stays in its slot with no content, so addAdToJson skips it and
            // run never creates a new one there.
            Log.d("inmobi", "Could not load sponsored content: " + errorCode.toString());
        }
    };

    public static void run(Activity activity, ViewGroup rootView) {
        context = activity.getApplicationContext();
        // If either check fails, ads stay disabled and addAdToJson returns its input unchanged,
        // since nothing here sets enabled back to true.
        if(!Utils.isOem(context, "bluestacks") || !Utils.isBluestacksHome(context)) {
            enabled = false;
            return;
        }

        if(!initDone) {
            // Captured only on the first enabled call; later calls with another rootView still add
            // ad views to this one.
            adViewGroup = rootView;
            // Initialize the SDK
            InMobi.setLogLevel(InMobi.LOG_LEVEL.DEBUG);
            InMobi.initialize(activity, "YOUR_INMOBI_APP_ID");
            InMobi.setInterests("Gamer");

            initDone = true;
        }

        Log.d("inmobi", "loading ads");
        for(int i = 0; i < maxAds; i++) {
            // Only null slots get a new ad, so after the first call fills all three, later calls
            // start no loads.
            if(nativeAds[i] == null) {
                nativeAds[i] = new IMNative(nativeListener);
                nativeAds[i].loadAd();

                try {
                    // Short pause between requests; an interrupt is ignored and the loop
                    // continues.
                    Thread.sleep(20);
                } catch(Exception e) {
                }
            }
        }
    }

    public static void HandleClick(String title) {
        // Reports the click to the ad that was inserted into the feed under this title.
        IMNative wrapped = adMapping.get(title);
        // Titles come from the last addAdToJson call, so before that call or for a non-ad title
        // this is only logged.
        if(wrapped == null) {
            Log.d("inmobi", "clicked ad not found for tracking");
        } else {
            wrapped.handleClick(new HashMap<String, String>());
            Log.d("inmobi", "found ad for tracking");
        }
    }

    public static String addAdToJson(String json) {
        if(!enabled) {
            return json;
        }

        Log.d("inmobi", "Inserting Ads in channels feed");
        try {
            JSONArray jsonArray;
            jsonArray = new JSONArray(json);

            // Cleared so the mapping holds only ads in this output.
            adMapping.clear();
            for (IMNative nativeAd : nativeAds) {
                if (nativeAd == null || nativeAd.getContent() == null) {
                    // Native ad not fully loaded till now
                    Log.d("inmobi", "ignoring ad not fully loaded");
                    continue;
                }

                JSONObject imObj = new JSONObject(nativeAd.getContent());
                JSONObject adObj = new JSONObject();

                // A missing key throws JSONException, which stops all insertion and returns the
                // original json.
                adObj.put("bannerUrl", ((JSONObject) imObj.get("screenshots")).get("url"));
                adObj.put("title", imObj.get("title"));

                adObj.put("rating", "5");
                adObj.put("rank", 0);
                adObj.put("channelIds", new JSONArray().put("1"));
                adObj.put("description", "TBA");
                adObj.put("iconUrl", "");
                adObj.put("pkgName", "inmobi");
                String apkUrl = (String) imObj.get("landingURL");
                adObj.put("apkUrl", apkUrl);

                // With duplicate titles only the first ad is appended and mapped, though the log
                // below still runs.
                if (null == adMapping.get((String) imObj.get("title"))) {
                    jsonArray.put(adObj);
                    adMapping.put((String) imObj.get("title"), nativeAd);
                }
                Log.d("inmobi", "Ad inserted with title " + (String) imObj.get("title"));
            }
            // Ads follow the original entries, e.g. 5 channels plus 2 loaded ads give 7 items.
            json = jsonArray.toString();
        } catch (JSONException e) {
            Log.e("inmobi", "Error parsing channel names JSON", e);
        }
        return json;
    }
}
