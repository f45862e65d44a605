/*
 * Keeps the local Download records in step with the system DownloadManager by polling every 3
 * seconds. onCreate gets the manager and starts a background thread that builds a Looper and a
 * Handler and posts the first scan. Each scan takes the records that are neither completed nor
 * failed, queries the manager by their ids, writes status and file path back to the database, and
 * posts progress, completion or failure events on EventBus; finished app downloads go to
 * ApkInstallService. A scan reposts itself while unfinished records exist, so polling stops once
 * none remain. mHandler is created on the background thread and read by every scan.
 */
package tv.teldelio.home;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.EService;

import tv.teldelio.home.dao.Download;
import tv.teldelio.home.dao.DownloadDao;
import tv.teldelio.home.db.DatabaseLoader;
import tv.teldelio.home.download.Downloader;
import tv.teldelio.home.download.Downloader.DOWNLOAD_STATUS;
import tv.teldelio.home.download.Downloader.TYPE;
import tv.teldelio.home.events.Event;

@EService
public class DownloadStatusNotifier extends Service {

    private static final int SCAN_INTERVAL_SECONDS = 3;
    private static final String TAG = "bluestacksHome";
    /**
     * Maps DownloadManager status codes to the app's three states; pending, running and paused all
     * count as in progress.
     */
    public static final Map<Integer, DOWNLOAD_STATUS> DOWNLOAD_STATUS_MAP = new HashMap<Integer, DOWNLOAD_STATUS>();
    static {
        DOWNLOAD_STATUS_MAP.put(DownloadManager.STATUS_FAILED, DOWNLOAD_STATUS.FAILED);
        DOWNLOAD_STATUS_MAP.put(DownloadManager.STATUS_RUNNING, DOWNLOAD_STATUS.IN_PROGRESS);
        DOWNLOAD_STATUS_MAP.put(DownloadManager.STATUS_PENDING, DOWNLOAD_STATUS.IN_PROGRESS);
        DOWNLOAD_STATUS_MAP.put(DownloadManager.STATUS_PAUSED, DOWNLOAD_STATUS.IN_PROGRESS);
        DOWNLOAD_STATUS_MAP.put(DownloadManager.STATUS_SUCCESSFUL, DOWNLOAD_STATUS.COMPLETED);

    }

    private boolean DBG = false;
    /**
     * Guards the isAlive check and start so the scanner thread, a per-instance field, is started
     * only once for each service instance.
     */
    private Object lock = new Object();
    public static void startNotifierService(Context context) {
        DownloadStatusNotifier_.intent(context).start();
    }

    private DownloadManager mDownloadManager;
    private Handler mHandler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DBG) {
            Log.d(TAG, "Starting scan service");
        }
        // This scan runs on the thread that delivers onStartCommand, not on the scanner thread.
        scanDownloads();
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadManager = (DownloadManager) getApplicationContext().
                                        getSystemService(Context.DOWNLOAD_SERVICE);

        synchronized (lock) {
            if (!mBackgroudDownloadsScanner.isAlive()) {
                mBackgroudDownloadsScanner.start();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posted to mHandler, so the scans it starts run on the scanner thread.
     */
    private Runnable mDownloadsScannerTask = new Runnable() {

        @Override
        public void run() {
            scanDownloads();
        }
    };

    Thread mBackgroudDownloadsScanner = new Thread() {
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Looper.prepare must come before new Handler() so the handler binds to this thread's
            // queue; Looper.loop then blocks and runs posted tasks.
            Looper.prepare();
            mHandler = new Handler();
            // Clears any pending copy of the task so only this one delayed post is queued.
            mHandler.removeCallbacks(mDownloadsScannerTask);
            mHandler.postDelayed(mDownloadsScannerTask, TimeUnit.SECONDS.toMillis(SCAN_INTERVAL_SECONDS));
            Looper.loop();
        };
    };

    void scanDownloads () {
        if (DBG) {
            Log.d(TAG, "Starting to scan for downloads");
        }
        DownloadDao downloadDao = DatabaseLoader.getDaoSession(getApplicationContext()).getDownloadDao();
        // The two notEq conditions are ANDed, selecting records whose status is still in progress.
        List<Download> notCompletedDownloads = downloadDao.queryBuilder().where(
                DownloadDao.Properties.Status.notEq(DOWNLOAD_STATUS.FAILED),
                DownloadDao.Properties.Status.notEq(DOWNLOAD_STATUS.COMPLETED)).list();

        if (notCompletedDownloads == null || notCompletedDownloads.isEmpty()) {
            if (DBG) {
                Log.d(TAG, "Nothing to rescan");
            }
            return;
        }
        long[] ids = new long[notCompletedDownloads.size()];
        int i = 0;
        boolean rescanDownloads = false;
        Map<Long, Download> downloadsMap = new HashMap<Long, Download>();
        for (Download download : notCompletedDownloads) {
            // Becomes true whenever the list is non-empty, which makes the scan reschedule itself.
            rescanDownloads = true;
            ids[i++] = download.getDownloadId();
            downloadsMap.put(download.getDownloadId(), download);
        }

        DownloadManager.Query q = new DownloadManager.Query();
        // Only rows for these ids are returned; a record whose id the manager no longer has gets
        // no row and stays unchanged.
        q.setFilterById(ids);
        Cursor cursor = mDownloadManager.query(q);
        try {
            while (cursor != null && cursor.moveToNext()) {
                long downlodId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                String localFileNameUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                Download myDownload = downloadsMap.get(downlodId);
                long totalFileSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int downloadManagerStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // The status is stored as the enum's string name, which the comparisons below rely
                // on.
                myDownload.setStatus(DOWNLOAD_STATUS_MAP.get(downloadManagerStatus).toString());
                if (localFileNameUri != null) {
                    myDownload.setDownloadedUri(localFileNameUri);
                }
                DatabaseLoader.getDaoSession(getApplicationContext()).getDownloadDao().update(myDownload);
                // Computed with double division and then truncated; for example, 25,000,000 of
                // 100,000,000 bytes gives 25.
                int progress = (int) ((downloadedBytes * 100) / (double) totalFileSize);
                // More bytes than a known total is treated as a failed app download: the app is
                // dequeued, a toast is shown, and no progress event is posted for that row.
                if (totalFileSize > 0 && downloadedBytes > totalFileSize) {
                    Downloader downloader = Downloader.getInstance(getApplicationContext());
                    downloader.dequeApp(myDownload);
                    String message = String.format(getResources().getString(R.string.download_failed_app), myDownload.getAppPkgName());
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    if (DBG) {
                        Log.d(TAG, message);
                    }
                } else {
                    EventBus.getDefault().post(new Event.DownloadProgressEvent(progress, myDownload,
                            TYPE.valueOf(myDownload.getType())));
                    if (myDownload.getStatus().equals(DOWNLOAD_STATUS.COMPLETED.toString())) {
                        EventBus.getDefault().post(new Event.DownloadCompleteEvent(myDownload));
                        if (myDownload.getType().equals(TYPE.APP.toString())) {
                            // App downloads pass their local file path and package name on for
                            // installation.
                            ApkInstallService.notify(getApplicationContext(), myDownload.getDownloadedUri(),
                                    myDownload.getAppPkgName());
                        }
                    }
                    if (myDownload.getStatus().equals(DOWNLOAD_STATUS.FAILED.toString())) {
                        EventBus.getDefault().post(new Event.DownloadFailedEvent(myDownload, TYPE.valueOf(myDownload.getType())));
                    }

                }
            }
        } catch (Exception e) {
            // Any exception stops the remaining rows of this scan; updates already saved stay, and
            // the rescan below is still scheduled.
            e.printStackTrace();
        }
        finally{
            // Closed in finally so the cursor is released even when a row throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        if (rescanDownloads) {
            if (DBG) {
                Log.d(TAG, "Re-adding for scans");
            }
            try {
                // If the scanner thread has not yet created mHandler, the exception is caught and
                // this call posts nothing; the thread's own first post still starts polling.
                mHandler.postDelayed(mDownloadsScannerTask, TimeUnit.SECONDS.toMillis(SCAN_INTERVAL_SECONDS));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
