package tv.teldelio.home.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import tv.teldelio.home.DbHelper;
import tv.teldelio.home.DiskSpaceCheckerService_;
import tv.teldelio.home.DownloadStatusNotifier;
import tv.teldelio.home.dao.Download;
import tv.teldelio.home.dao.DownloadDao;
import tv.teldelio.home.data.UpdateBean;
import tv.teldelio.home.data.WebApp;
import tv.teldelio.home.db.DatabaseLoader;
import tv.teldelio.home.utils.Utils;

public class Downloader {

    /**
     * Created lazily by getInstance and kept for the life of the process, together with the
     * Context of the first caller.
     */
    private static Downloader instance;
    private DownloadManager mDownloadManager;
    private Context mContext;

    private static final String TAG = "bluestacksHome";
    private static final boolean DBG = false;

    private Downloader(Context context) {
        mContext = context;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Synchronized so two first calls cannot build two instances; the context argument of every
     * later call is ignored.
     */
    public synchronized static Downloader getInstance(Context context) {
        if (instance == null) {
            instance = new Downloader(context);
        }
        return instance;
    }

    public enum DOWNLOAD_STATUS { ENQUEUED, IN_PROGRESS, COMPLETED, FAILED, CANCELED, CANCEL_FAILED}

    public enum TYPE { APP, KEY_MAPPING, UPDATE }

    public static boolean hasDownloadFailed(Download app) {
        // valueOf needs the stored string to be exactly one of the constant names, otherwise it
        // throws.
        DOWNLOAD_STATUS status = DOWNLOAD_STATUS.valueOf(app.getStatus());
        return ((status == DOWNLOAD_STATUS.FAILED));
    }

    public static boolean hasDownloadCompleted(Download app) {
        if (app != null) {
            DOWNLOAD_STATUS status = DOWNLOAD_STATUS.valueOf(app.getStatus());
            return ((status == DOWNLOAD_STATUS.COMPLETED));
        }
        return false;
    }

    public Download enqueueApp(String url, String downloadPkgName) {
        Download download = new Download();
        download.setUrl(url);

        download.setType(Downloader.TYPE.APP.toString());
        download.setAppPkgName(downloadPkgName);

        // The package name plus the current millis keeps repeated downloads of one package apart,
        // e.g. "pkg_123.apk".
        String uniqueVersion = downloadPkgName + "_" + System.currentTimeMillis() + ".apk";
        File dirToSaveDownload = new File(mContext.getExternalFilesDir(null), ".gpopCache");

        try {
            dirToSaveDownload.mkdirs();
        } catch (Exception e) {
            Log.e(TAG, "Failed to create teldelio dir", e);
        }

        File downloadTo = new File(dirToSaveDownload, uniqueVersion);

        download.setDownloadedUri(Uri.fromFile(downloadTo).toString());

        return this.enqueue(download);
    }

    // dequeue a pending or running download and mark it canceled
    public Download dequeApp(Download app) {
        // Only rows whose status string is ENQUEUED or IN_PROGRESS are canceled; a null or any
        // other row is returned as it came in.
        if (app != null && (app.getStatus().toString().equals(Downloader.DOWNLOAD_STATUS.IN_PROGRESS.toString())
                || app.getStatus().toString().equals(Downloader.DOWNLOAD_STATUS.ENQUEUED.toString()))) {
            Download ret = deque(app);
            if (!ret.getStatus().toString().equals(Downloader.DOWNLOAD_STATUS.CANCELED.toString())) {
                app.setStatus(Downloader.DOWNLOAD_STATUS.CANCEL_FAILED.toString());
            }
            return ret;
        } else {
            return app;
        }
    }

    public Download enqueueUpdate(String url) {
        Download ud = new Download();
        ud.setUrl(url);
        ud.setType(TYPE.UPDATE.toString());

        String uniqueVersion = "";
        try {
            // The name joins the URL's base name and the current millis with no extension; a
            // malformed URL is rethrown unchecked, so nothing is queued or stored.
            uniqueVersion = Utils.baseName(new URL(url)) + "_" + System.currentTimeMillis();
        } catch (MalformedURLException e) {
            throw new RuntimeException("Updates url malformed " + url);
        }

        File downloadTo = new File(mContext.getExternalFilesDir(null), uniqueVersion);
        ud.setDownloadedUri(Uri.fromFile(downloadTo).toString());

        return this.enqueue(ud);
    }

    public Download enqueue(Download d) {
        // The disk check runs as a separate service that is only started, so the enqueue below
        // goes ahead without waiting for its result.
        checkDiskSpace();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(d.getUrl()));
        // Update downloads never set a package name, so their title is null.
        request.setTitle(d.getAppPkgName());

        // Without a destination the manager chooses where the file goes.
        if (d.getDownloadedUri() != null) {
            request.setDestinationUri(Uri.parse(d.getDownloadedUri()));
        }
        long id = mDownloadManager.enqueue(request);

        // LastTried is the field every lookup below sorts by to pick the newest row for a package
        // or URL.
        d.setLastTried(Calendar.getInstance().getTime());
        d.setRetryCount(0);
        d.setStatus(DOWNLOAD_STATUS.ENQUEUED.toString());
        d.setDownloadId(id);

        // Always an insert, so enqueuing the same URL twice leaves two rows and the lookups return
        // the later one.
        DatabaseLoader.getDaoSession(mContext).getDownloadDao().insert(d);

        // Started after the insert so the notifier can already see the new row.
        DownloadStatusNotifier.startNotifierService(mContext);

        return d;
    }

    public Download deque(Download d) {
        mDownloadManager.remove(d.getDownloadId());

        d.setStatus(DOWNLOAD_STATUS.CANCELED.toString());

        DbHelper mDbHelper = new DbHelper(mContext);
        // A failed row removal is only logged; the returned object is still marked CANCELED and
        // the file is still deleted.
        if (!mDbHelper.removeDownload(d.getUrl())) {
            Log.i(TAG, "app was not removed");
        }

        // the stored value is a file:// uri, so delete by its path
        new File(Uri.parse(d.getDownloadedUri()).getPath()).delete();
        Log.i(TAG, "deleted " + d.getDownloadedUri());

        return d;
    }

    private void checkDiskSpace() {
        DiskSpaceCheckerService_.startService(mContext); // start it, don't bind to it
    }

    public Download getAppDownloadState(WebApp app) {
        // A web app with a store package is matched by package alone, otherwise package and APK
        // URL must both match.
        if (app.appStore != null && app.appStore.pkg != null) {
            return getAppDownloadState(app.pkg);
        } else {
            return getAppDownloadState(app.pkg, app.apkUrl);
        }
    }

    public Download getAppDownloadState(UpdateBean.App app) {
        return this.getAppDownloadState(app.pkg, app.apkUrl);
    }

    private Download getAppDownloadState(String pkgName) {
        QueryBuilder<Download> downloadQueryBuilder = DatabaseLoader.getDaoSession(mContext).getDownloadDao().queryBuilder();
        // Sorted newest first by LastTried and capped at one row, giving null when the package was
        // never queued.
        List<Download> items = downloadQueryBuilder.where(DownloadDao.Properties.AppPkgName.eq(pkgName))
                .orderDesc(DownloadDao.Properties.LastTried).limit(1).list();
        if (!items.isEmpty()) {
            return items.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * Returns the newest row by LastTried for this update url, or null when there is none.
     */
    public Download checkUpdateDownloadStatus(String url) {
        List<Download> items = DatabaseLoader.getDaoSession(mContext).getDownloadDao().queryBuilder()
                .where(DownloadDao.Properties.Url.eq(url)).orderDesc(DownloadDao.Properties.LastTried).limit(1).list();
        return items.isEmpty() ? null : items.get(0);
    }

    public Download getAppDownloadState(String pkgName, String downloadUri) {
        QueryBuilder<Download> downloadQueryBuilder = DatabaseLoader.getDaoSession(mContext).getDownloadDao().queryBuilder();
        // The two conditions are joined with AND, so a row must match both the URL and the
        // package.
        List<Download> items = downloadQueryBuilder.where(DownloadDao.Properties.Url.eq(downloadUri),
                DownloadDao.Properties.AppPkgName.eq(pkgName)).orderDesc(DownloadDao.Properties.LastTried).limit(1).list();
        if (!items.isEmpty()) {
            return items.get(0);
        }
        else {
            return null;
        }
    }



}
