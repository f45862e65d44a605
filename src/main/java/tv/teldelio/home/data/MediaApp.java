/*
 * Builds a media-app entry from one JSON object, recording its title, launch scheme, icon URL,
 * rank and the set of channel ids it belongs to. The static factory gives null, not a partial
 * object, when the channel list is unusable.
 */
package tv.teldelio.home.data;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaApp {
    private static final String TAG = "bluestacksHome";
    public String title;
    public String launchScheme;
    public String iconUrl;
    public int rank;
    public Set<Integer> channelIds;

    /**
     * A missing or mistyped title, launchScheme, iconUrl or rank throws to the caller, while a bad
     * channel list yields null instead.
     */
    public static MediaApp build(JSONObject json) throws JSONException {
        MediaApp app = new MediaApp();
        app.title = json.getString("title");
        app.launchScheme = json.getString("launchScheme");
        app.iconUrl = json.getString("iconUrl");
        app.rank = json.getInt("rank");
        app.channelIds = new HashSet<>();

        JSONArray channels;

        try {
            channels = json.getJSONArray("channelIds");
        } catch (JSONException e) {
            Log.e(TAG, "Channel-ids not valid array " + app.toString() + "  " + json.toString(4), e);
            return null;
        }

        // Invalid entries are logged and skipped rather than failing the whole app; for example
        // ["3","x","3"] gives the set {3}, since the set also drops duplicates.
        for (int i = 0; i < channels.length(); i++) {
            try {
                app.channelIds.add(Integer.parseInt(channels.getString(i)));
            } catch (JSONException | NumberFormatException e) {
                Log.e(TAG, "Channel id not valid integer issue  " + app.toString(), e);
            }
        }

        // Reached both for an empty array and for one whose entries all failed to parse.
        if (app.channelIds.isEmpty()) {
            Log.e(TAG, app.toString() + " is not part of any channel. Not adding this app");
            return null;
        }
        return app;
    }

    @Override
    public String toString() {
        return String.format("MediaApp: %s", title);
    }
}
