package tv.teldelio.home.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import tv.teldelio.home.DbHelper;
import tv.teldelio.home.dao.DaoMaster;
import tv.teldelio.home.dao.DaoSession;

/**
 * One DaoSession for the whole process on home.db. The Session identity scope hands out the same
 * entity object for a row, so callers may compare ids and entities by reference.
 */
public class DatabaseLoader {

    private static DaoSession sDaoSession;

    public static synchronized DaoSession getDaoSession(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String path = appContext.getDatabasePath(DbHelper.DATABASE_NAME).getPath();
        // Reopened when closed, or when this context's home.db is another file.
        if (sDaoSession == null || !sDaoSession.getDatabase().isOpen() || !path.equals(sDaoSession.getDatabase().getPath())) {
            SQLiteDatabase db = new DaoMaster.DevOpenHelper(appContext, DbHelper.DATABASE_NAME, null).getWritableDatabase();
            // DbHelper opens the same file at the same version and creates nothing; if it came
            // first, the tables are still missing.
            DaoMaster.createAllTables(db, true);
            sDaoSession = new DaoMaster(db).newSession(IdentityScopeType.Session);
        }
        return sDaoSession;
    }
}
