/*
 * Downloads and installs one promoted app when started with an apkUrl and the
 * skipS2PNotShowingPopUp flag set. The URL is matched against the top_apps list in the app-private
 * APPS.json to build an AppModel, and the download is queued with DownloadManager. If the package
 * is not already installed, a system-alert progress dialog is shown, and a worker thread polls
 * DownloadManager once a second and posts progress to the main thread. When the download succeeds,
 * the worker runs "pm install -r" through Rooted.exec. The AppModel status (0, 1, 2) records each
 * step.
 */
package com.solvero.launcher3;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.WindowManager;

import com.mirino.utils.DownloadURL;
import com.google.common.base.Strings;
import tv.teldelio.home.utils.Rooted;
import com.solvero.launcher3.custom.Utils;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadApp extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /**
         * When selected App is not present in APPS.json, then AppModel will be null.
         */
        if (null != intent && null != intent.getExtras() && intent.getBooleanExtra("skipS2PNotShowingPopUp", false) && !Strings.isNullOrEmpty(intent.getStringExtra("apkUrl"))) {
            final AppModel app = readAppDetailFromJson(intent.getStringExtra("apkUrl"));
            // A URL with no match in APPS.json, or an unreadable file, ends the command here
            // without downloading.
            if (app == null) return super.onStartCommand(intent, flags, startId);

            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(app.getCdnUrl()));
            downloadRequest.setDescription(app.getPkg());
            // The file is saved in the public Downloads folder under the package name.
            downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, app.getPkg());
            // The download is queued before the installed-package check, so it is queued in both
            // branches below.
            app.setDownloadManagerId(downloadManager.enqueue(downloadRequest));
            app.setStatus(1);

            if (!Utils.getInstance(getApplicationContext()).getApplicationsPackageNames().contains(app.getPkg())) {
                final ProgressDialog progressBarDialog = new ProgressDialog(this, R.style.MyProgressDialog);

                final String appUrl = app.getIconUrl();
                try {
                    // Trying to load image from cache
                    DownloadURL dl_url = new DownloadURL(getCacheDir().getAbsolutePath() + "/", getApplicationContext());
                    // get() blocks until the icon path is returned; the icon is then scaled to
                    // 50x50. Any failure here, including a null bitmap, leaves the dialog without
                    // an icon.
                    String appPath = dl_url.execute(appUrl).get();
                    Bitmap myBitmap = BitmapFactory.decodeFile(appPath);
                    Drawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(myBitmap, 50, 50, true));
                    progressBarDialog.setIcon(drawable);
                } catch (Exception e) {
                }
                progressBarDialog.setTitle(getString(R.string.bs_downloading_text) + app.getPkg());
                progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // OK has no action of its own; the dialog closes and the download keeps running.
                progressBarDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.bs_ok_text),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                progressBarDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.bs_cancel_text),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removing the download makes the polling thread's next query find no row,
                        // so it stops with isDownloadComplete false and nothing is installed.
                        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        downloadManager.remove(app.getDownloadManagerId());
                        app.setStatus(0);
                        dialog.dismiss();
                    }
                });
                progressBarDialog.setProgress(0);

                // Poll the download progress and install the package once it has finished
                new Thread(new Runnable() {
                    public void run() {
                        boolean downloading = true;
                        boolean isDownloadComplete = true;
                        DownloadManager downloadManager = (DownloadManager)
                                getSystemService(DOWNLOAD_SERVICE);
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(app.getDownloadManagerId());
                        while (downloading) {
                            Cursor cursor = downloadManager.query(q);
                            // No row means the download was removed or is unknown, so it counts as
                            // not complete.
                            if (cursor == null || !cursor.moveToFirst()) {
                                isDownloadComplete = false;
                                break;
                            }

                            int bytes_downloaded = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager
                                            .COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytes_total = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager
                                            .COLUMN_TOTAL_SIZE_BYTES));
                            if (cursor.getInt(cursor.getColumnIndex
                                    (DownloadManager.COLUMN_STATUS)) ==
                                    DownloadManager.STATUS_SUCCESSFUL) {
                                downloading = false;
                            } else if (cursor.getInt(cursor.getColumnIndex
                                    (DownloadManager.COLUMN_STATUS)) ==
                                    DownloadManager.STATUS_FAILED) {
                                downloading = isDownloadComplete = false;
                            }
                            // Multiplying by 100L first keeps large sizes from overflowing int:
                            // 30,000,000 bytes x 100 is past Integer.MAX_VALUE. E.g. 512,000 of
                            // 2,048,000 bytes gives 25; an unknown total (0 or less) gives 0.
                            final int dl_progress = bytes_total > 0 ? (int)
                                    ((bytes_downloaded * 100L) / bytes_total) : 0;
                            final boolean failed = !isDownloadComplete;

                            // Dialog updates must run on the main thread, so each poll posts its
                            // values there; the dialog closes at 100% or on failure.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (dl_progress >= 100 || failed) {
                                        progressBarDialog.dismiss();
                                    }
                                    progressBarDialog.setProgress(dl_progress);
                                }
                            });
                            cursor.close();
                            try {
                                // Sleeps only while still downloading, so the final pass exits at
                                // once.
                                if (downloading) Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            // Waits two seconds after polling ends, whatever the outcome, before
                            // the install step.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (isDownloadComplete) {
                            Log.i("TorqueLauncher", "download complete" + " for package: " + app.getCdnUrl());
                            DownloadManager completedDownloadManager = (DownloadManager)
                                    getSystemService(DOWNLOAD_SERVICE);
                            DownloadManager.Query completedQuery = new DownloadManager.Query();
                            completedQuery.setFilterById(app.getDownloadManagerId());
                            // The download is looked up again by id to read the path of its local
                            // file.
                            Cursor cursor = completedDownloadManager.query(completedQuery);
                            if (cursor != null && cursor.moveToFirst()) {
                                final String filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The path is quoted so spaces or shell characters in it
                                        // stay part of one argument. Status becomes 2 after the
                                        // command returns, on this separate thread.
                                        Rooted.exec("pm install -r " + shellQuote(filePath));
                                        app.setStatus(2);
                                    }
                                });
                                thread.start();
                                cursor.close();
                            }
                        }
                    }
                }).start();
                // A Service has no activity window, so the dialog needs a system-level window type
                // to be shown.
                progressBarDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                progressBarDialog.show();
            } else {
                // Already installed: status is set straight to 2 and no dialog or install runs.
                app.setStatus(2);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each inner quote into '\'' (close, escaped
        // quote, reopen). E.g. a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private AppModel readAppDetailFromJson(String apkUrl) {
        try (FileInputStream fis = this.openFileInput("APPS.json")) {
            StringBuffer fileContent = new StringBuffer("");
            byte[] buffer = new byte[1024];
            int n;
            // Reads the file in 1024-byte chunks until read returns -1.
            while ((n = fis.read(buffer)) != -1) {
                fileContent.append(new String(buffer, 0, n));
            }
            JSONObject jsonObject = new JSONObject(fileContent.toString());
            JSONArray jsonArray = jsonObject.optJSONArray("top_apps");
            if (jsonArray != null) {
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject c = jsonArray.getJSONObject(j);
                    String apkUrlFromJson = c.optString("apkUrl", "");
                    // Matches apkUrl ignoring case and returns the first match; a matching record
                    // that build cannot parse also yields null.
                    if (!Strings.isNullOrEmpty(apkUrlFromJson) && apkUrlFromJson.toLowerCase().equals(apkUrl.toLowerCase())) {
                        return AppModel.build(getApplicationContext(), c.toString());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when the file is missing or unparsable, has no top_apps array, or has no
        // matching entry.
        return null;
    }
}
