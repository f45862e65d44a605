/*
 * Opens home.db at DaoMaster's schema version and runs deletes and counts on its DOWNLOAD and
 * RECENTLY_LAUNCHED tables. onCreate and onUpgrade do nothing, so no table is created or migrated
 * by this helper.
 */
package tv.teldelio.home;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import tv.teldelio.home.dao.DaoMaster;
import tv.teldelio.home.data.InstalledApp;

public class DbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "home.db";
    public static final String DATABASE_RECENTLY_PLAYED_TABLE_NAME = "RECENTLY_LAUNCHED";
    public static final String DATABASE_TABLE_NAME = "DOWNLOAD";
    public static final String DOWNLOAD_COLUMN_URL = "URL";
    public static final String RECENTLY_PLAYED_ACTIVITY_NAME_COLUMN = "ACTIVITY_NAME";
    public static final String RECENTLY_PLAYED_LAUNCH_COUNT = "LAUNCH_COUNT";
    public static final String RECENTLY_PLAYED_PACKAGE_NAME_COLUMN = "PKG_NAME";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DaoMaster.SCHEMA_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Deletes rows whose URL matches and whose status is not "completed". It returns true if any
     * row was removed and false on SQLiteException. LIKE is case-insensitive for ASCII and treats
     * % and _ in the URL as wildcards.
     */
    public boolean removeDownload(String url) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            boolean result = db.delete(DATABASE_TABLE_NAME, "URL like ? and status not like ?", new String[]{String.valueOf(url), "completed"}) > 0;
            db.close();
            return result;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the same LIKE matching on package and activity name and returns true when at least one
     * row was deleted.
     */
    public boolean removeFromRecenltyPlayed(InstalledApp app) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            boolean result = db.delete(DATABASE_RECENTLY_PLAYED_TABLE_NAME, "PKG_NAME like ? and ACTIVITY_NAME like ?", new String[]{String.valueOf(app.getPkg()), String.valueOf(app.getActivityName())}) > 0;
            db.close();
            return result;
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            return false;
        }
    }

    /**
     * Counts rows that match exactly on package and activity name rather than reading the
     * LAUNCH_COUNT column; returns 0 on SQLiteException.
     */
    public int getLaunchCount(InstalledApp app) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            return (int) DatabaseUtils.queryNumEntries(db, DATABASE_RECENTLY_PLAYED_TABLE_NAME, "PKG_NAME=? AND ACTIVITY_NAME=?", new String[]{app.getPkg(), app.getActivityName()});
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            return 0;
        }
    }
}
