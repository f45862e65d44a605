/*
 * Screen shown while a subscription is expired, with buttons to power off, set up Wi-Fi, open a
 * help page or check the status again. reCheckStatus hides the main panel, shows a loading panel
 * and runs StatusCheckTask. That task posts device details to the notifications endpoint and turns
 * the response into "expired", "active" or "error". On "active" the stored expired flag is
 * cleared, APK installs are allowed and the screen closes. In the other two cases the main panel
 * comes back, with the error text shown only for "error".
 */
package tv.teldelio.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import tv.teldelio.home.utils.BackgroundUtils;
import tv.teldelio.home.utils.Constants;
import com.github.kevinsawicki.http.HttpRequest;
import tv.teldelio.home.utils.Utils;

public class SubscriptionExpired extends Activity {

    private Context mContext;
    private static final String TAG = "bluestacksHome";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();

        setContentView(R.layout.subscription_expired);
    }

    /**
     * The activity is started from the application context rather than an activity, which requires
     * FLAG_ACTIVITY_NEW_TASK. The explicit class name targets another package's launcher activity.
     */
    public void powerOff(View v) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName("tv.teldelio.poweroff", "tv.teldelio.poweroff.MainActivity");
        mContext.startActivity(intent);
    }

    public void configureWifi(View v) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra is passed as the string "true", not as a boolean.
        intent.putExtra("wifionly", "true");
        intent.setClassName("com.mirino.setupapp", "com.mirino.setupapp.WifiSelector");
        mContext.startActivity(intent);
    }

    public void reCheckStatus(View v) {
        RelativeLayout rlLoading = (RelativeLayout)findViewById(R.id.rlLoadingContainer);
        rlLoading.setVisibility(View.VISIBLE);
        RelativeLayout rlMain = (RelativeLayout)findViewById(R.id.rlMainContainer);
        rlMain.setVisibility(View.INVISIBLE);
        // Loading is shown and the main panel hidden before the task starts, and the task's
        // onPostExecute restores whichever one is needed.
        StatusCheckTask task = new StatusCheckTask(mContext, "https://service.example/notifications");
        task.execute();
    }

    public void showMoreInfo(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/subscriptionhelp"));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(browserIntent);
    }

    public class StatusCheckTask extends AsyncTask<Void, Void, String> {

        Context mContext;
        String mUrl;

        public StatusCheckTask(Context context, String url) {
            mContext = context;
            mUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden before each check, so an error left from an earlier attempt does not stay
            // visible while loading.
            TextView tvError = (TextView)findViewById(R.id.textViewStatusError);
            tvError.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(Void... nothing) {
            String oem = Constants.getOEM(mContext);
            Map<String, String> notificationsParams = new HashMap<String, String>();
            // Each form value is base64-encoded through BackgroundUtils, while the x_oem header
            // carries the OEM string unencoded.
            notificationsParams.put("oem", BackgroundUtils.getBase64Bytes(oem));
            notificationsParams.put("mac_addr", BackgroundUtils.getBase64Bytes(
                                        Constants.getMacAdress(mContext)));
            notificationsParams.put("email", BackgroundUtils.getBase64Bytes(
                                        Constants.getRegisteredEmail(mContext)));
            // The serial parameter is sent only when a serial number is available.
            if (Constants.getSerialNumber() != null) {
                notificationsParams.put("serial", BackgroundUtils.getBase64Bytes(
                                        Constants.getSerialNumber()));
            }
            String result;
            Map<String, String> nHeaders = new HashMap<String, String>();
            nHeaders.put("x_oem", oem);
            Log.d(TAG, "checking for notifications");
            try {
                // The form is posted with gzip accepted and decompressed, and the body is read as
                // one string.
                String notificationsJson = HttpRequest.post(mUrl)
                                                .headers(nHeaders)
                                                .acceptGzipEncoding()
                                                .uncompress(true)
                                                .form(notificationsParams).body();
                Log.d(TAG, "noti resp: " + notificationsJson);
                // Utils.isSubscriptionExpired decides between the two success states. Any
                // exception from the request or the check falls to "error".
                if (Utils.isSubscriptionExpired(notificationsJson)) {
                    result = "expired";
                } else {
                    result = "active";
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to check for subscription status. Error: " + e.toString());
                result = "error";
            }
            return result;
        }

        /**
         * Matches the three strings set in doInBackground exactly. For "active" the flag is
         * cleared and installs are allowed before finish, so they are done by the time the screen
         * closes.
         */
        protected void onPostExecute(String result) {
            RelativeLayout rlLoading = (RelativeLayout)findViewById(R.id.rlLoadingContainer);
            RelativeLayout rlMain = (RelativeLayout)findViewById(R.id.rlMainContainer);
            TextView tvError = (TextView)findViewById(R.id.textViewStatusError);

            if (result.equals("expired")) {
                rlLoading.setVisibility(View.INVISIBLE);
                rlMain.setVisibility(View.VISIBLE);
                tvError.setVisibility(View.INVISIBLE);
            } else if (result.equals("active")) {
                Utils.setSharedPrefValue(mContext, "spIsSubscriptionExpired", "false");
                Utils.allowApkInstall(mContext);
                SubscriptionExpired.this.finish();
            } else if (result.equals("error")) {
                rlLoading.setVisibility(View.INVISIBLE);
                rlMain.setVisibility(View.VISIBLE);
                tvError.setVisibility(View.VISIBLE);
            }
        }
    }
}
