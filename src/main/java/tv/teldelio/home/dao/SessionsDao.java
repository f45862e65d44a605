package tv.teldelio.home.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table SESSIONS.
 */
public class SessionsDao extends AbstractDao<Sessions, Long> {

    public static final String TABLENAME = "SESSIONS";

    /**
     * Properties of entity Sessions.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Start_user_time = new Property(1, Integer.class, "start_user_time", false, "START_USER_TIME");
        public final static Property End_user_time = new Property(2, Integer.class, "end_user_time", false, "END_USER_TIME");
        public final static Property Usage = new Property(3, Integer.class, "usage", false, "USAGE");
    };

    public SessionsDao(DaoConfig config) {
        super(config);
    }

    public SessionsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'SESSIONS' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'START_USER_TIME' INTEGER," + // 1: start_user_time
                "'END_USER_TIME' INTEGER," + // 2: end_user_time
                "'USAGE' INTEGER);"); // 3: usage
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SESSIONS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Sessions entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer start_user_time = entity.getStart_user_time();
        if (start_user_time != null) {
            stmt.bindLong(2, start_user_time);
        }

        Integer end_user_time = entity.getEnd_user_time();
        if (end_user_time != null) {
            stmt.bindLong(3, end_user_time);
        }

        Integer usage = entity.getUsage();
        if (usage != null) {
            stmt.bindLong(4, usage);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Sessions readEntity(Cursor cursor, int offset) {
        Sessions entity = new Sessions( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // start_user_time
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // end_user_time
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // usage
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Sessions entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStart_user_time(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setEnd_user_time(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setUsage(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Sessions entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Sessions entity) {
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
