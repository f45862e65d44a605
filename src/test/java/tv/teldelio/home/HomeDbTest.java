/*
 * Inserts two Download rows through greenDAO, then removes each by url with DbHelper's SQL,
 * showing that an in-progress row is deleted while a completed one is kept and its removal returns
 * false.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.teldelio.home.dao.Download;
import tv.teldelio.home.dao.DownloadDao;
import tv.teldelio.home.db.DatabaseLoader;

/**
 * home.db is shared by the greenDAO session and DbHelper's raw SQL: both must name the same
 * tables and columns, and either may open the file first.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDbTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void removeDownloadKeepsCompletedRows() {
        DownloadDao dao = DatabaseLoader.getDaoSession(context).getDownloadDao();
        // The null id is assigned on insert; the two rows differ only in package, paths, download
        // id (7 and 8) and status.
        dao.insert(new Download(null, "APP", "com.example.a", null, "file:///a.apk", "http://cdn.example/a.apk", 7L, "IN_PROGRESS", 0, new Date()));
        dao.insert(new Download(null, "APP", "com.example.b", null, "file:///b.apk", "http://cdn.example/b.apk", 8L, "COMPLETED", 0, new Date()));

        assertTrue(new DbHelper(context).removeDownload("http://cdn.example/a.apk"));
        // Removing a COMPLETED row returns false and leaves the row in place.
        assertTrue(!new DbHelper(context).removeDownload("http://cdn.example/b.apk"));
        List<Download> left = dao.queryBuilder().where(DownloadDao.Properties.Status.eq("COMPLETED")).list();
        assertEquals(1, left.size());
        // One row left in total, and it is the completed one, so only the in-progress row was
        // deleted.
        assertEquals(1, dao.queryBuilder().list().size());
    }
}
