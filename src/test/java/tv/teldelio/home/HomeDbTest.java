package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;



import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.teldelio.home.dao.Download;
import tv.teldelio.home.dao.DownloadDao;
import tv.teldelio.home.dao.RecentlyLaunched;
import tv.teldelio.home.dao.RecentlyLaunchedDao;
import tv.teldelio.home.data.InstalledApp;
import tv.teldelio.home.db.DatabaseLoader;

/**
 * home.db is shared by the greenDAO session and DbHelper's raw SQL: both must name the same
 * tables and columns, and either may open the file first.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDbTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void recentlyPlayedRowIsCountedAndRemovedByDbHelper() {
        InstalledApp app = new InstalledApp();
        app.ri = new ResolveInfo();
        app.ri.activityInfo = new ActivityInfo();
        app.ri.activityInfo.name = "com.example.game.Main";
        app.ri.activityInfo.packageName = "com.example.game";
        app.ri.activityInfo.applicationInfo = new ApplicationInfo();
        app.ri.activityInfo.applicationInfo.packageName = "com.example.game";
        DbHelper dbHelper = new DbHelper(context);
        // DbHelper opens home.db first (as a long press on a fresh install does).
        assertEquals(0, dbHelper.getLaunchCount(app));

        RecentlyLaunchedDao dao = DatabaseLoader.getDaoSession(context).getRecentlyLaunchedDao();
        dao.insertOrReplace(new RecentlyLaunched(null, "com.example.game", "com.example.game.Main", 1L, new Date()));
        assertEquals(1, dbHelper.getLaunchCount(app));

        assertTrue(new DbHelper(context).removeFromRecenltyPlayed(app));
        assertTrue(dao.queryBuilder().orderDesc(RecentlyLaunchedDao.Properties.LastLaunched).list().isEmpty());
    }

    @Test
    public void removeDownloadKeepsCompletedRows() {
        DownloadDao dao = DatabaseLoader.getDaoSession(context).getDownloadDao();
        dao.insert(new Download(null, "APP", "com.example.a", null, "file:///a.apk", "http://cdn.example/a.apk", 7L, "IN_PROGRESS", 0, new Date()));
        dao.insert(new Download(null, "APP", "com.example.b", null, "file:///b.apk", "http://cdn.example/b.apk", 8L, "COMPLETED", 0, new Date()));

        assertTrue(new DbHelper(context).removeDownload("http://cdn.example/a.apk"));
        assertTrue(!new DbHelper(context).removeDownload("http://cdn.example/b.apk"));
        List<Download> left = dao.queryBuilder().where(DownloadDao.Properties.Status.eq("COMPLETED")).list();
        assertEquals(1, left.size());
        assertEquals(1, dao.queryBuilder().list().size());
    }
}
