/*
 * Posts the app version, the device's Android ID and a file-existence flag as a form to a stats
 * endpoint, from a background thread. doInBackground reads the time of the last successful send
 * from the launcher's shared preferences. It calls sendStatsToCloud only when more than twelve
 * hours have passed, or when an earlier attempt in this process asked for a retry. A success
 * stores the new time. A failure leaves the stored time alone and sets the static retry flag, so
 * the next instance sends regardless of time.
 */
package com.solvero.launcher3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Background task that posts usage stats at most once per INTERVAL, plus forced resends after a
 * non-OK reply or a failed send.
 */
public class StatsUtility extends AsyncTask<Void, Void
        , Void> {
    private Context mContext;
    /**
     * Captured in the constructor, so both the interval check and the saved send time use the
     * moment the task was created, not the moment it runs.
     */
    private long current_timestamp;
    private static final String TAG = "StatsUtility";
    /**
     * Twelve hours in milliseconds: 12 * 1000 * 60 * 60 = 43,200,000.
     */
    private static final long INTERVAL = 12 * 1000 * 60 * 60;
    /**
     * Shared by every instance in the process and never persisted, so a pending retry is lost when
     * the process restarts.
     */
    private static boolean retry = false;

    /**
     * Preference key for the time of the last successful send; when it is missing, getLong returns
     * 0 and the first run always sends.
     */
    private static final String DAU_TIMESTAMP = "dau_timestamp";

    public StatsUtility(Context context) {
        mContext = context;
        current_timestamp = Calendar.getInstance().getTimeInMillis();
        Log.i(TAG, "in StatsUtility constructor");
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.i(TAG, "in doInBackground of StatsUtility");
        try {
            String spKey = LauncherAppState.getSharedPreferencesKey();
            SharedPreferences sp = mContext.getSharedPreferences(spKey, Context.MODE_PRIVATE);
            Long dau_timestamp = sp.getLong(DAU_TIMESTAMP, 0);
            Log.i(TAG, "DAU_TIMESTAMP = " + dau_timestamp);
            // Example: stored 1,000,000 and current 44,300,000 gives 44,300,000 > 1,000,000 +
            // 43,200,000 = 44,200,000, so stats are sent.
            if (current_timestamp > dau_timestamp + INTERVAL
                    || retry) {
                // True when the server answered with a non-OK code or the send failed with an
                // exception.
                retry =  sendStatsToCloud();
                Log.i(TAG, "sending stats to clound");
                // Only a successful send advances the stored time; after a failure the retry flag
                // alone forces the next attempt.
                if (!retry) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong(DAU_TIMESTAMP, current_timestamp);
                    // commit writes synchronously, which is acceptable because this runs off the
                    // main thread.
                    editor.commit();
                }

            }
        } catch (Exception e) {
            // Any failure here is swallowed, so the task always finishes quietly and retry keeps
            // whatever value it last had.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    /**
     * Returns true when the caller should try again (non-OK reply or exception) and false only
     * after an OK reply.
     */
    private boolean sendStatsToCloud() {
        String isAppPlayer = isDefaultDevice();
        String version = "";
        String android_id = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A null ID becomes an empty string so the form never carries a null value.
        if (android_id == null || android_id == "") {
            android_id ="";
        }

        try {
            // If the package lookup fails, version stays empty and is still sent.
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Map<Object, Object> nvp = new HashMap<Object, Object>();
        nvp.put("app_version", version);
        nvp.put("android_id", android_id);
        nvp.put("is_app_player", isAppPlayer);

        Log.i(TAG, version + " " + android_id + " " + isAppPlayer);

        HttpRequest httpRequest;
        try {
            Map<String, String> headers = new HashMap<String, String>();
            String url = "https://cloud.vendor.example/bigquery/launcherstats";
            httpRequest = HttpRequest.post(url);
            // The header map is empty, so no extra headers are added; body() executes the request
            // and reads the reply, which is accepted gzip-compressed and uncompressed.
            httpRequest.headers(headers)
            .acceptGzipEncoding()
            .uncompress(true)
            .form(nvp).body();

            // A non-OK reply or an exception asks the caller to retry.
            if (!httpRequest.ok()) {
                Log.i(TAG, "response code  is not 200");
                return true;
            }
            Log.i(TAG, "query sent");

        } catch (Exception e) {
            // The HTTP library reports network failures as unchecked exceptions, which land here
            // and ask for a retry.
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Returns the string "true" when a fixed filesystem path exists and "false" otherwise; the
     * string goes unchanged into the is_app_player form field.
     */
    public static String isDefaultDevice() {
        String isAppPlayer = "false";
        // The path is assembled from character codes at run time rather than written as a literal.
        String path = "/"+ Character.toString((char) 115)
                + Character.toString((char) 121) + Character.toString((char) 115)
                + Character.toString((char) 116) + Character.toString((char) 101)
                + Character.toString((char) 109) + "/" + Character.toString((char) 120)
                + Character.toString((char) 98)  + Character.toString((char) 105)
                + Character.toString((char) 110) + "/" + Character.toString((char) 98)
                + Character.toString((char) 115) + Character.toString((char) 116)
                + Character.toString((char) 107) + "/" + Character.toString((char) 115)
                + Character.toString((char) 117);
        File f = new File(path);
        if (f.exists()) {
            isAppPlayer = "true";
        } else {
            isAppPlayer = "false";
        }

        return isAppPlayer;
    }

}
