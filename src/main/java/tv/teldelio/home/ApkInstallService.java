/*
 * Installs a downloaded APK on a wakeful background worker. notify packs the file path and package
 * name into an intent and queues it, and doWakefulWork reads them back. installApk then chooses
 * the route: a missing file posts AppInstallFailedEvent, an unrooted device opens the system
 * installer for the user, and a rooted one runs pm install through a shell and deletes the APK
 * after success.
 */
package tv.teldelio.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.io.File;

import tv.teldelio.home.events.Event;
import tv.teldelio.home.utils.Rooted;
import tv.teldelio.home.utils.WakefulIntentService;

public class ApkInstallService extends WakefulIntentService {
    public static String EXTRA_FILE_PATH = "file_path";
    public static String EXTRA_PKG_NAME = "pkg";
    private static final String TAG = "bluestacksHome";
    /**
     * Set per intent in doWakefulWork and read by installApk, so they hold only the request being
     * processed.
     */
    private String mApkFilePath;
    private String mPkgName;

    public ApkInstallService() {
        super(ApkInstallService.class.getSimpleName());
        Log.d(TAG, "Initiating app install");
    }

    public static void notify(Context context, String filePath, String pkgName) {
        Intent intent = new Intent(context, ApkInstallService.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(EXTRA_PKG_NAME, pkgName);
        WakefulIntentService.sendWakefulWork(context, intent);
    }

    protected void doWakefulWork(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Without a file path nothing is installed and no failure event is posted.
        if (!bundle.containsKey(EXTRA_FILE_PATH)) {
            Log.e(TAG, "No file path in intent");
            return;
        }
        this.mApkFilePath = bundle.getString(EXTRA_FILE_PATH);
        this.mPkgName = bundle.getString(EXTRA_PKG_NAME);
        installApk();
    }

    private void installApk() {
        File apkFile = new File(this.mApkFilePath);
        if (!apkFile.exists()) {
            Log.e(TAG, this.mPkgName + " apk file path not found");
            reportFailedInstall(this.mPkgName);
        } else if (!Rooted.isRooted()) {
            // The system installer asks the user to confirm, so this route returns at once,
            // deleting nothing and reporting no result.
            Intent installIntent = new Intent("android.intent.action.VIEW");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(Uri.fromFile(apkFile.getAbsoluteFile()), "application/vnd.android.package-archive");
            startActivity(installIntent);
        } else {
            // Single-quote the path so the shell treats it as one literal argument
            String cmd = "pm install -r '" + apkFile.getAbsolutePath().replace("'", "'\\''") + "'";
            String resp = Rooted.exec(cmd);
            // Output containing "success" in any letter case counts as installed; null or any
            // other output posts a failure event and keeps the file.
            if (resp == null || !resp.toLowerCase().contains("success")) {
                reportFailedInstall(this.mPkgName);
                return;
            }
            Log.d(TAG, "Successfully installed " + this.mPkgName);
            apkFile.delete();
        }
    }

    private void reportFailedInstall(String pkg) {
        EventBus.getDefault().post(new Event.AppInstallFailedEvent(pkg));
    }
}
