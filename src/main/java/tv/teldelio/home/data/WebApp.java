/*
 * Builds one app record from a JSON object of the channel feed. Required keys throw JSONException,
 * and optional keys fall back to empty strings or false. When channel ids are expected, a missing
 * array or a list with no parseable id makes build return null instead of throwing, so callers
 * must check for null. Equality and hashing rest on pkg alone.
 */
package tv.teldelio.home.data;

import android.util.Log;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApp implements Serializable {
	private static final long serialVersionUID = 1299923131;
	private static final String TAG = "bluestacksHome";

	public String pkg;
	public String title;
	public String iconUrl;
	public String webUrl;
	public String apkUrl;
	public int rank;
	public String bannerUrl;
	public AppStore appStore;
	public Set<Integer> channelIds;
	public String description;
	public boolean isOffer;
	public String campaignUrl;
	public String searchIconUrl;

	public WebApp() {
		super();
	}

	public static WebApp build(JSONObject appJsonObj) throws JSONException {
		// The single-argument form always expects channel ids, so an object without a channelIds
		// array yields null here.
		return build(appJsonObj, true);
	}

	public static WebApp build(JSONObject appJsonObj, boolean expectChannelIds)
			throws JSONException {
		WebApp app = new WebApp();
		// The getString and getInt reads for pkgName, title, iconUrl, apkUrl and rank throw
		// JSONException when the key is absent, and the exception reaches the caller; the
		// optString keys become "" instead.
		app.pkg = appJsonObj.getString("pkgName");
		app.title = appJsonObj.getString("title");
		app.iconUrl = appJsonObj.getString("iconUrl");
		app.webUrl = appJsonObj.optString("webUrl");
		app.apkUrl = appJsonObj.getString("apkUrl");
		app.rank = appJsonObj.getInt("rank");
		app.bannerUrl = appJsonObj.optString("bannerUrl");
		app.description = appJsonObj.optString("description");
		app.isOffer = appJsonObj.optBoolean("isOffer", false);
		app.campaignUrl = appJsonObj.optString("campaign_url", "");
		// A missing storeName still produces an AppStore, built from "".
		app.appStore = new AppStore(appJsonObj.optString("storeName"));

		// Set channel ids only for the channel apps
		if (expectChannelIds) {
			app.channelIds = new HashSet<Integer>();
			JSONArray channelIdsJson;
			try {
				// A missing or non-array channelIds is logged and turned into a null result rather
				// than an exception.
				channelIdsJson = appJsonObj.getJSONArray("channelIds");
			} catch (JSONException e) {
				Log.e(TAG,
						"Channel-ids not valid array " + app.toString() + "  "
								+ appJsonObj.toString(4), e);
				return null;
			}

			for (int i = 0; i < channelIdsJson.length(); i++) {
				try {
					// Each entry is read as a string and parsed, so "3" and 3 both give 3; a bad
					// entry is logged and skipped, so ["3","x"] yields {3}.
					app.channelIds.add(Integer.parseInt(channelIdsJson
							.getString(i)));
				} catch (JSONException | NumberFormatException e) {
					Log.e(TAG,
							"Channel id not valid integer issue  "
									+ app.toString(), e);
				}
			}

			// skip apps not part of any channel
			if (app.channelIds.isEmpty()) {
				// The Set collapses duplicates, so ["3","3"] still counts as one channel; only a
				// list with no valid id reaches this branch.
				Log.e(TAG, app.toString()
						+ " is not part of any channel. Not adding this app");
				return null;
			}
		}

		return app;
	}

	@Override
	public String toString() {
		return String.format("%s - %s", this.pkg, this.title);
	}

	@Override
	public boolean equals(Object other) {
		// Two records with the same pkg are equal even when their titles or URLs differ, which
		// matches hashCode below.
		return other instanceof WebApp && ((WebApp) other).pkg.equals(pkg);
	}

	@Override
	public int hashCode() {
		return pkg.hashCode();
	}

}
