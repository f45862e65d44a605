/*
 * Asks the user to confirm removal of one app, showing its icon and title, and runs the removal on
 * a worker thread through WaitForUninstall. Yes swaps the confirm layout for a status layout with
 * a spinning image, runs "pm uninstall" for the package via Rooted.exec, then shows the outcome
 * and an OK button that dismisses the dialog and finishes the host activity.
 */
package tv.teldelio.home;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.teldelio.home.data.InstalledApp;
import tv.teldelio.home.utils.Rooted;

public class UninstallDialog extends Dialog implements android.view.View.OnClickListener {

    private Activity mActivity;
    private InstalledApp mInstallApp;

    public UninstallDialog(Activity activity, InstalledApp ai) {
        super(activity);
        this.mInstallApp = ai;
        this.mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.uninstall_app_dialog_box);
        Button buttonYes = (Button) findViewById(R.id.btn_yes);
        Button buttonNo = (Button) findViewById(R.id.btn_no);
        ImageView iconHolder = (ImageView) findViewById(R.id.uninstall_app_icon);
        TextView message = (TextView) findViewById(R.id.txt_dialog_msg);
        iconHolder.setImageDrawable(mInstallApp.icon);
        message.setText(mInstallApp.title);

        buttonYes.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Creating the task starts the spinner on the UI thread; onPreExecute then
                    // hides this confirm layout before the command runs.
                    new WaitForUninstall().execute();

                } catch (Exception e) {

                }
            }
        });
        buttonNo.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                UninstallDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The view fields are looked up when the task is created, which needs the content view set in
     * onCreate; the constructor runs on the UI thread and starts the spinner before execute is
     * called.
     */
    private class WaitForUninstall extends AsyncTask<Void, Void, String> {
        ImageView imageView = (ImageView) findViewById(R.id.uninstall_spinner);
        TextView resultTextView = (TextView) findViewById(R.id.uninstall_result);

        public WaitForUninstall() {
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.rotate);
            imageView.startAnimation(animation);
            imageView.setDrawingCacheEnabled(true);
            imageView.buildDrawingCache();
        }

        @Override
        protected void onPreExecute() {
            LinearLayout confirmLayout = (LinearLayout) findViewById(R.id.uninstall_dialog_confirm);
            LinearLayout statusLayout = (LinearLayout) findViewById(R.id.uninstall_dialog_status);
            confirmLayout.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread and returns the shell output unchanged, or null, both handled
            // in onPostExecute.
            String cmd = "pm uninstall " +
                    mInstallApp.getPkg();
            return Rooted.exec(cmd);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Null counts as failure; output containing "success" in any case is checked before
            // "fail"; output matching neither leaves the result text as it was.
            if (result == null) {
                resultTextView.setText(mActivity.getResources().getString(R.string.uninstall_failed));
            } else if (result.toLowerCase().contains("success")) {
                resultTextView.setText(mActivity.getResources().getString(R.string.uninstall_successful));
                imageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.uninstall_success_icon));
            } else if (result.toLowerCase().contains("fail")) {
                resultTextView.setText(mActivity.getResources().getString(R.string.uninstall_failed));
            }
            // The OK button appears whatever the outcome and also finishes the activity that
            // opened the dialog.
            Button uninstallFailedButton = (Button) findViewById(R.id.uninstall_ok);
            uninstallFailedButton.setVisibility(View.VISIBLE);
            uninstallFailedButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    UninstallDialog.this.dismiss();
                    mActivity.finish();
                }
            });
            // Stops the spin; on success the image has just been replaced by the success icon.
            imageView.clearAnimation();
        }
    }
}
