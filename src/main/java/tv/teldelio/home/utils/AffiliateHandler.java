package tv.teldelio.home.utils;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.common.base.Strings;
import com.mirino.utils.GoogleMarketHelper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.teldelio.home.TeldeLioMain;
import tv.teldelio.home.data.WebApp;

/**
 * Affiliate offers: merges the offers feed into the channel apps JSON (kept in the OFFERS_JSON
 * pref, which WebChannelAppsGrid reads), and opens an offer's tracking url in Play with the
 * referrer it redirects to.
 */
public class AffiliateHandler {

    private static final String TAG = "affiliate";
    public static final String OFFERS_URL = "https://offers-cloud.example/affiliate/GetOffers?source=home";
    public static final String OFFERS_PREF = "OFFERS_JSON";
    private static final int MAX_REDIRECTS = 10;

    /**
     * Appends each offer of the feed whose package the json lacks, tagged "affiliate", and keeps
     * the feed in the OFFERS_JSON pref. Entries WebApp.build would refuse are left out. Gives the
     * json unchanged when there is no feed or either side does not parse.
     */
    public static String addOfferToJson(String json, Context context) {
        String offers = Utils.downloadJson(context, OFFERS_URL);
        if (Strings.isNullOrEmpty(json) || Strings.isNullOrEmpty(offers)) {
            return json;
        }
        try {
            JSONArray apps = new JSONArray(json);
            JSONArray offerApps = new JSONArray(offers);
            Set<String> pkgs = new HashSet<String>();
            for (int i = 0; i < apps.length(); i++) {
                pkgs.add(apps.getJSONObject(i).optString("pkgName"));
            }
            for (int i = 0; i < offerApps.length(); i++) {
                JSONObject offer = offerApps.getJSONObject(i);
                offer.put("description", "affiliate");
                try {
                    if (WebApp.build(offer) == null || !pkgs.add(offer.getString("pkgName"))) {
                        continue;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Offer not valid " + offer);
                    continue;
                }
                apps.put(offer);
            }
            context.getSharedPreferences(OFFERS_PREF, Context.MODE_PRIVATE).edit().putString(OFFERS_PREF, offers).commit();
            return apps.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to merge offers", e);
            return json;
        }
    }

    /**
     * Follows the tracking url's redirects (off the calling thread) to the Play link and its
     * referrer. referrerOnly: the app is in place, so the referrer goes to it as the Play install
     * referrer broadcast. Else Play opens on the app with the referrer; with skipS2p and no Google
     * account signed in, the account is added first and Play opens after (OnAccountAddComplete).
     */
    public static void launchPlaynUrlRedirect(final String url, final String pkg, final Context context,
                                              final boolean referrerOnly, final boolean skipS2p) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String playUrl = resolvePlayUrl(url);
                String referrer = playUrl == null ? null : Uri.parse(playUrl).getQueryParameter("referrer");
                Log.d(TAG, "offer " + pkg + " redirects to " + playUrl);
                if (referrerOnly) {
                    if (referrer != null) {
                        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
                        intent.setPackage(pkg);
                        intent.putExtra("referrer", referrer);
                        context.sendBroadcast(intent);
                    }
                    return;
                }
                if (skipS2p && !new GoogleMarketHelper(context).isMarketActivated()) {
                    AccountManager.get(context).addAccount("com.google", "ah", null, new Bundle(),
                            TeldeLioMain.mTeldelioMainInstance, new OnAccountAddComplete(context, pkg, null), null);
                    return;
                }
                String market = "market://details?id=" + pkg + (referrer == null ? "" : "&referrer=" + Uri.encode(referrer));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            }
        }).start();
    }

    /**
     * The first url in the redirect chain that is a Play link (market:// or play.google.com), or
     * null when the chain ends elsewhere or fails.
     */
    static String resolvePlayUrl(String url) {
        for (int i = 0; url != null && i < MAX_REDIRECTS; i++) {
            if (url.startsWith("market://") || url.contains("play.google.com/store/apps/details")) {
                return url;
            }
            if (!url.startsWith("http")) {
                return null;
            }
            try {
                HttpRequest req = HttpRequest.get(url).followRedirects(false).connectTimeout(5000).readTimeout(5000);
                url = req.code() / 100 == 3 ? req.location() : null;
            } catch (HttpRequest.HttpRequestException e) {
                Log.e(TAG, "Redirect failed for " + url, e);
                return null;
            }
        }
        return null;
    }
}
