/*
 * Checks at most once a day whether a remote plain-text file names a version code different from
 * the installed one, then shows a dialog that opens the app store page. doInBackground compares
 * the stored known version with the installed versionCode. When they match and a day has passed,
 * it reads the remote first line and flags the dialog if that line differs. When they already
 * differ, it re-flags the dialog a day after it was last shown. onPostExecute shows the dialog on
 * the UI thread, and the static busy flag blocks overlapping checks until the dialog is answered.
 */
package com.solvero.launcher3;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateCheck extends AsyncTask<Void, Void, Void> {
    private static String TAG = "Launcher.UpdateCheck";
    /**
     * The first line of this file is read as the latest published version code.
     */
    private static String UPDATE_LINK = "http://cloud.vendor.example/static/torqueLauncherVersion.txt";
    /**
     * Preference key for the newest version known; it defaults to the installed code, so a missing
     * key means no newer version is known.
     */
    private static String VERSION = "update_version";
    private static String TIMESTAMP = "last_checked_time";
    private static String DIALOG_TIME = "dialog_shown_time";
    /**
     * One day in milliseconds, 86,400,000, used both between remote checks and between reminders.
     */
    private static long INTERVAL = 1000 * 60 * 60 * 24;
    /**
     * Static, so it is shared across instances; it stays set from the start of work until the task
     * ends without a dialog or a dialog button is pressed.
     */
    private static boolean isTaskBusy = false;

    private Context mContext;
    private Launcher mLauncher;
    /**
     * Set on the background thread and read in onPostExecute to decide whether to show the dialog.
     */
    private boolean showDialog;

    public UpdateCheck(Launcher launcher) {
        mLauncher = launcher;
        mContext = launcher.getApplicationContext();
        showDialog = false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (isTaskBusy || showDialog) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this instance
            // never clears the flag held by the task already running.
            cancel(false);
            return null;
        }

        isTaskBusy = true;
        try {
            String spKey = LauncherAppState.getSharedPreferencesKey();
            SharedPreferences sp = mContext.getSharedPreferences(spKey, Context.MODE_PRIVATE);
            // The versionCode is turned into a string so it can be compared with the stored text
            // and the remote line.
            String currentVersion = "" + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            String version = sp.getString(VERSION, currentVersion);
            Long time = sp.getLong(TIMESTAMP, 0);
            Long dialog_time = sp.getLong(DIALOG_TIME, 0);
            // Example: installed 41 with no stored value gives "41" equals "41", so the remote
            // file is checked; a reply of "42" is stored and the dialog is flagged, and later runs
            // take the reminder branch.
            if (version.equals(currentVersion)) {
                //Check for a new version at most once a day
                if (time + INTERVAL < System.currentTimeMillis()) {
                    URL url = new URL(UPDATE_LINK);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    String response;
                    try (BufferedReader br =
                            new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                        // readLine returns null for an empty body, which the null check below
                        // treats as no update.
                        response = br.readLine();
                    } finally {
                        con.disconnect();
                    }

                    SharedPreferences.Editor editor = sp.edit();

                    // Any difference counts, not only a higher number, so a reply of "40" against
                    // "41" would also flag the dialog.
                    if (response != null && !response.equals(version)) {
                        editor.putString(VERSION, response);
                        synchronized (this) {
                            showDialog = true;
                        }
                    }
                    // The check time is stamped even when no new version is found, so the next
                    // remote check waits a full day.
                    editor.putLong(TIMESTAMP, System.currentTimeMillis());
                    editor.commit();
                }

            } else {
                //A newer version is known: remind again a day after the dialog was last shown
                if (dialog_time + INTERVAL < System.currentTimeMillis()
                         && dialog_time != 0) {
                    synchronized (this) {
                        showDialog = true;
                    }
                }
            }

        } catch (MalformedURLException e) {
            // On any caught error showDialog stays false, so onPostExecute releases the busy flag.
            e.printStackTrace();
        }  catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        // onPostExecute runs on the UI thread, which is required for building and showing the
        // dialog.
        if (showDialog) {
            synchronized (this) {
                showDialog = true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    mLauncher);
            Resources res = mContext.getResources();
            builder.setMessage(res.getString(R.string.update_available));
            builder.setPositiveButton(res.getString(R.string.update),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            isTaskBusy = false;
                                            setDialogDisplayTime();
                                            String appPackageName =
                                            mContext.getPackageName();
                                            try {
                                                // The market: scheme is tried first; if no app
                                                // handles it, the catch opens the same listing as a
                                                // web URL.
                                                Intent intent = new Intent(
                                                        Intent.ACTION_VIEW, Uri
                                                    .parse("market://details?id=" +
                                                                            appPackageName));
                                                // NEW_TASK is needed because the activity is started
                                                // from the application context, not from an
                                                // activity.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                mContext.startActivity(intent);
                                            } catch (ActivityNotFoundException
                                                    anfe) {
                                                Intent intent = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/" +
                                                    "store/apps/details?id=" + appPackageName));
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                mContext.startActivity(intent);
                                            }
                                        }
                                    });
            builder.setNegativeButton(res.getString(R.string.later),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            setDialogDisplayTime();
                                            isTaskBusy = false;
                                        }
                                    });

            // Not cancelable, so the dialog can only be closed with a button, and both buttons
            // clear the busy flag.
            builder.setCancelable(false);
            builder.show();
        } else {
            isTaskBusy = false;
        }

    }

    /**
     * Records when the dialog was answered, which starts the one-day wait before the next
     * reminder.
     */
    private void setDialogDisplayTime() {
        String spKey = LauncherAppState.getSharedPreferencesKey();
        SharedPreferences sp = mContext.getSharedPreferences(spKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(DIALOG_TIME, System.currentTimeMillis());
        editor.commit();
    }
}
