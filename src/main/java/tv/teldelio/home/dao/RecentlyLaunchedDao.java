package tv.teldelio.home.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table RECENTLY_LAUNCHED (the table DbHelper's raw SQL also names).
 */
public class RecentlyLaunchedDao extends AbstractDao<RecentlyLaunched, Long> {

    public static final String TABLENAME = "RECENTLY_LAUNCHED";

    /**
     * Properties of entity RecentlyLaunched.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PkgName = new Property(1, String.class, "pkgName", false, "PKG_NAME");
        public final static Property ActivityName = new Property(2, String.class, "activityName", false, "ACTIVITY_NAME");
        public final static Property LaunchCount = new Property(3, Long.class, "launchCount", false, "LAUNCH_COUNT");
        public final static Property LastLaunched = new Property(4, java.util.Date.class, "lastLaunched", false, "LAST_LAUNCHED");
    };

    public RecentlyLaunchedDao(DaoConfig config) {
        super(config);
    }

    public RecentlyLaunchedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'RECENTLY_LAUNCHED' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'PKG_NAME' TEXT," + // 1: pkgName
                "'ACTIVITY_NAME' TEXT," + // 2: activityName
                "'LAUNCH_COUNT' INTEGER," + // 3: launchCount
                "'LAST_LAUNCHED' INTEGER);"); // 4: lastLaunched
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RECENTLY_LAUNCHED'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RecentlyLaunched entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String pkgName = entity.getPkgName();
        if (pkgName != null) {
            stmt.bindString(2, pkgName);
        }

        String activityName = entity.getActivityName();
        if (activityName != null) {
            stmt.bindString(3, activityName);
        }

        Long launchCount = entity.getLaunchCount();
        if (launchCount != null) {
            stmt.bindLong(4, launchCount);
        }

        java.util.Date lastLaunched = entity.getLastLaunched();
        if (lastLaunched != null) {
            stmt.bindLong(5, lastLaunched.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public RecentlyLaunched readEntity(Cursor cursor, int offset) {
        RecentlyLaunched entity = new RecentlyLaunched( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pkgName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // activityName
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // launchCount
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)) // lastLaunched
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RecentlyLaunched entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPkgName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setActivityName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLaunchCount(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setLastLaunched(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RecentlyLaunched entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(RecentlyLaunched entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
