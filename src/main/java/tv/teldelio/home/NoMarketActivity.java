/*
 * Shows one prompt offering to download an app, and closes itself when that prompt goes away. On
 * OK, it picks a download URL by the device's API level and looks up the recorded download state
 * for the package. It then enqueues a fresh download, installs a finished file, or re-downloads
 * when the finished file has vanished. Afterwards it starts the download notifier service and
 * dismisses the dialog, which ends the activity.
 */
package tv.teldelio.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import org.androidannotations.annotations.EActivity;

import tv.teldelio.home.dao.Download;
import tv.teldelio.home.db.DatabaseLoader;
import tv.teldelio.home.download.Downloader;
import tv.teldelio.home.utils.Utils;

@EActivity public class NoMarketActivity extends Activity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The activity has no layout of its own; the dialog fragment is its whole interface.
    new NoMarketDialog().show(getFragmentManager(), NoMarketDialog.TAG);
  }

  /**
   * A non-static inner fragment, hence the lint suppression, so that it can reach the enclosing
   * activity to finish it.
   */
  @SuppressLint("ValidFragment") private class NoMarketDialog extends DialogFragment {
    public static final String TAG = "NoMarkerDialog";

    /**
     * Every dismissal, whether from Cancel, OK or back, also finishes the host activity.
     */
    @Override public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      NoMarketActivity.this.finish();
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Use the Builder class for convenient dialog construction
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.market_prompt_title);
      builder.setMessage(R.string.market_prompt);
      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
        }
      });

      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          Utils.checkAndShowNetworkDisconnectedDialog(getActivity());

          String pkgName = "mpi.v23";
          String url;
          // Levels are checked from newest down, so the first match wins: an API 19 device takes
          // the first URL, API 17 the second, and anything below Ice Cream Sandwich the last.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            url = "https://channels.apkhost.example/kkamiapkurl";
          } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            url = "https://channels.apkhost.example/jbamiapkurl";
          } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            url = "https://channels.apkhost.example/icsamiapkurl";
          } else {
            url = "https://channels.apkhost.example/amiapkurl";
          }

          Download download =
              Downloader.getInstance(getActivity()).getAppDownloadState(pkgName, url);
          // A missing record, a null status or FAILED leads to a new enqueue. Any status other
          // than FAILED or COMPLETED matches neither branch, so nothing is enqueued.
          if (download == null || download.getStatus() == null || Downloader.DOWNLOAD_STATUS
              .valueOf(download.getStatus()) == Downloader.DOWNLOAD_STATUS.FAILED) {
            /** Failed or absent, start download immediately*/
            startDownload(url, pkgName);
          } else if (Downloader.DOWNLOAD_STATUS.valueOf(download.getStatus())
              == Downloader.DOWNLOAD_STATUS.COMPLETED) {
            /**Download complete. Check to see if the file is available, and then install*/
            checkAndInstallDownloadedApp(download);
          }
          /** Start the download status notifier service. */
          DownloadStatusNotifier.startNotifierService(getActivity());
          // This dismissal reaches onDismiss, which finishes the activity.
          dialog.dismiss();
        }

        // Installs the recorded file if it is still on disk. Otherwise it deletes the stale record
        // and enqueues the stored URL and package again.
        private void checkAndInstallDownloadedApp(Download apkDownload) {
          if (apkDownload == null || apkDownload.getDownloadedUri() == null) {
            Log.e(TAG, "App not yet present. Will initiate download");
          } else {
            // The stored downloaded URI is used directly as a file path.
            File downloadedApk = new File(apkDownload.getDownloadedUri());
            if (downloadedApk.exists()) {
              ApkInstallService.notify(getActivity(), downloadedApk.getAbsolutePath(),
                  apkDownload.getAppPkgName());
              // Returning here skips the re-download below.
              return;
            } else {
              Log.e(TAG, "File not found at " + downloadedApk.getAbsolutePath()
                  + " Deleting entry and re-downloading");
              // The record is removed so a later lookup does not find a COMPLETED entry pointing
              // at a missing file.
              DatabaseLoader.getDaoSession(getActivity()).getDownloadDao().delete(apkDownload);
            }
          }
          /** App not found, so download it again */
          startDownload(apkDownload.getUrl(), apkDownload.getAppPkgName());
        }

        private void startDownload(String url, String pkgName) {
          Log.d(TAG, "AMI Adding for download");
          // Queues the work on the Downloader instance obtained from the current activity.
          Downloader.getInstance(getActivity()).enqueueApp(url, pkgName);
        }
      });

      return builder.create();
    }
  }
}
