/*
 * Checks free space on the internal data partition and, only when that is not low, on the external
 * storage directory, and opens a warning dialog when a partition has 250 MiB or less available.
 * startService queues work for the wakeful service base class, whose doWakefulWork runs the
 * checks. The nested dialog activity lets the user close it or open an uninstall screen, and it
 * finishes itself on every path.
 */
package tv.teldelio.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.utils.WakefulIntentService;

@EService
public class DiskSpaceCheckerService extends WakefulIntentService {

    private static final String TAG = "bluestacksHome";
    /**
     * 250 * 1024 * 1024 is 262,144,000 bytes, which still fits in int arithmetic before it is
     * widened to long.
     */
    private static final long SPACE_THRESHOLD_INTERNAL = 250 * 1024 * 1024; // Internal storage
    private static final long SPACE_THRESHOLD_EXTERNAL = 250 * 1024 * 1024; // External Sdcard storage
    private static final boolean DBG = false;

    @Pref
    MyPrefs_ mPrefs;;

    /**
     * Empty constructor for instantiating by the Android system.
     */
    public DiskSpaceCheckerService() {
        // Passes TAG to the base class as the service name.
        super(TAG);
    }

    /**
     * Enqueue scan request and start if needed
     */
    public static void startService(Context context) {
        // Targets the generated DiskSpaceCheckerService_ subclass that AndroidAnnotations creates
        // for @EService, so that injected fields such as mPrefs get set.
        sendWakefulWork(context, DiskSpaceCheckerService_.class);
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        // checkForEnoughSpace returns true when space is low, so the external directory is checked
        // only when internal space is fine, and one run shows at most one dialog.
        boolean isLowDiskSpace = checkForEnoughSpace(Environment.getDataDirectory(), SPACE_THRESHOLD_INTERNAL);
        if (!isLowDiskSpace) {
            checkForEnoughSpace(Environment.getExternalStorageDirectory(), SPACE_THRESHOLD_EXTERNAL);
        }
    }

    private boolean checkForEnoughSpace(File path, long threshold) {
        StatFs stat = new StatFs(path.getPath());
        // Both values are cast to long before multiplying to avoid int overflow; for example,
        // 4096-byte blocks times 100,000 free blocks gives 409,600,000 bytes, which is above the
        // threshold.
        long avaliableSpace = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        String formattedString = Formatter.formatFileSize(getApplicationContext(), avaliableSpace);
        boolean isLowSpaceAvaliable = false;
        // The check uses <=, so exactly 262,144,000 available bytes already counts as low.
        if (avaliableSpace <= threshold) {
            Log.e("bluestacksHome", "Space left: " + formattedString + " @ " + path.getPath());
            Intent intent = new Intent(getApplicationContext(), DiskSizeWarningDialog.class);
            // NEW_TASK is needed because the activity is started from a service context, not from
            // an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            isLowSpaceAvaliable = true;
        }
        return isLowSpaceAvaliable;
    }

    /**
     * Shows nothing but an alert; each button and cancelling the alert all call finish so that no
     * empty activity is left on screen.
     */
    public static class DiskSizeWarningDialog extends Activity {

        public static final String TAG = DiskSizeWarningDialog.class.getSimpleName();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.space_warning);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(R.string.space_warning_msg);

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();

                }
            });
            builder.setPositiveButton(R.string.uninstall_apps, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens whichever activity handles this custom action, then closes the dialog
                    // and this activity.
                    Intent intent = new Intent("tv.teldelio.action.LAUNCH_APP_UNINSTALL");
                    startActivity(intent);
                    dialog.dismiss();
                    finish();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.create().show();

        }
    }
}
