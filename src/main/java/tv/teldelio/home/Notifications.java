/*
 * Reads the stored notification JSON and lists each entry's title in a ListView through
 * NotificationsListAdapter. Tapping a row opens a NotificationsDialog with that entry's details.
 * The JSON is held in the shared preference "spNotificationData" and must be an object whose
 * "data" array holds items with "title", "msg" and "url" strings. clearNotifications empties that
 * preference, turns the icon flag off and closes the screen.
 */
package tv.teldelio.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.teldelio.home.utils.Utils;

public class Notifications extends Activity {

    private String TAG = "TeldelioHome";
    private Context mContext;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        setContentView(R.layout.notifications);
        // If the stored value is not an object with a "data" array, parsing throws and the catch
        // below only logs, so the list gets no adapter and stays empty.
        String json = Utils.getSharedPrefValue(mContext, "spNotificationData");
        try {
            JSONArray data = new JSONObject(json).getJSONArray("data");
            // The array is sized to the JSON array's length. Each item must carry all three keys,
            // because getString throws on a missing key and one bad item drops the whole list.
            NotificationsInfo[] info = new NotificationsInfo[data.length()];
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                info[i] = new NotificationsInfo(item.getString("title"),
                                                item.getString("msg"),
                                                item.getString("url"));
            }
            ListView lv = (ListView)findViewById(R.id.listViewNotifications);
            NotificationsListAdapter adapter = new NotificationsListAdapter(this, info);
            lv.setAdapter(adapter);
        } catch (Exception e) {
                Log.e(TAG, "Failed to parse notifications json. Error: " + e.toString());
        }
    }
    
    public class NotificationsInfo {

        String mTitle, mDescription, mHelpUrl;

        public NotificationsInfo(String title, String desc, String helpUrl) {
            mTitle = title;
            mDescription = desc;
            mHelpUrl = helpUrl;
        }
    }

    /**
     * The View parameter fits Android's signature for layout onClick handlers. The stored data is
     * blanked and the icon flag is set to "false" before finish, so both reset together.
     */
    public void clearNotifications(View v) {
        Utils.setSharedPrefValue(mContext, "spNotificationData", "");
        Utils.setSharedPrefValue(mContext, "spShowNotificationIcon", "false");
        finish();
    }

}
