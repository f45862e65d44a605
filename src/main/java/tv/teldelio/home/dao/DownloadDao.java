/*
 * Maps Download entities to and from the DOWNLOAD table for the greenDAO base class. createTable
 * and dropTable issue the schema statements. bindValues fills an insert or update statement from
 * an entity, and readKey and both readEntity forms turn a cursor row back into an entity or key.
 * Columns keep one fixed order across the Properties ordinals, the CREATE TABLE list, the bind
 * indexes (ordinal plus one) and the cursor offsets, so adding or moving a column means changing
 * all four together. Booleans are stored as 0/1 integers and dates as epoch milliseconds.
 */
package tv.teldelio.home.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table DOWNLOAD (the table DbHelper's raw SQL also names).
 */
public class DownloadDao extends AbstractDao<Download, Long> {

    public static final String TABLENAME = "DOWNLOAD";

    /**
     * Properties of entity Download.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only this property passes true as the primary-key flag, which is how greenDAO knows _id
         * is the entity key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, String.class, "type", false, "TYPE");
        public final static Property AppPkgName = new Property(2, String.class, "appPkgName", false, "APP_PKG_NAME");
        public final static Property UpdateNotificationRaised = new Property(3, Boolean.class, "updateNotificationRaised", false, "UPDATE_NOTIFICATION_RAISED");
        public final static Property DownloadedUri = new Property(4, String.class, "downloadedUri", false, "DOWNLOADED_URI");
        public final static Property Url = new Property(5, String.class, "url", false, "URL");
        public final static Property DownloadId = new Property(6, Long.class, "downloadId", false, "DOWNLOAD_ID");
        public final static Property Status = new Property(7, String.class, "status", false, "STATUS");
        public final static Property RetryCount = new Property(8, Integer.class, "retryCount", false, "RETRY_COUNT");
        /**
         * The column holds epoch milliseconds as an INTEGER, not a date string.
         */
        public final static Property LastTried = new Property(9, java.util.Date.class, "lastTried", false, "LAST_TRIED");
    };

    public DownloadDao(DaoConfig config) {
        super(config);
    }

    public DownloadDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing on a database that already has the
        // table. With false, it fails if the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring '_id' as INTEGER PRIMARY KEY makes it an alias of SQLite's rowid, so when id
        // is left unbound, SQLite assigns the key on insert.
        db.execSQL("CREATE TABLE " + constraint + "'DOWNLOAD' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TYPE' TEXT," + // 1: type
                "'APP_PKG_NAME' TEXT," + // 2: appPkgName
                "'UPDATE_NOTIFICATION_RAISED' INTEGER," + // 3: updateNotificationRaised
                "'DOWNLOADED_URI' TEXT," + // 4: downloadedUri
                "'URL' TEXT," + // 5: url
                "'DOWNLOAD_ID' INTEGER," + // 6: downloadId
                "'STATUS' TEXT," + // 7: status
                "'RETRY_COUNT' INTEGER," + // 8: retryCount
                "'LAST_TRIED' INTEGER);"); // 9: lastTried
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DOWNLOAD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Download entity) {
        // Clearing first means every field skipped below because it is null is bound as SQL NULL,
        // not as a value left from an earlier use of the statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based: ordinal 0 (id) binds at 1, and so on up to lastTried at
            // 10.
            stmt.bindLong(1, id);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }

        String appPkgName = entity.getAppPkgName();
        if (appPkgName != null) {
            stmt.bindString(3, appPkgName);
        }

        Boolean updateNotificationRaised = entity.getUpdateNotificationRaised();
        if (updateNotificationRaised != null) {
            // true binds 1 and false binds 0. readEntity turns any non-zero value back into true.
            stmt.bindLong(4, updateNotificationRaised ? 1l: 0l);
        }

        String downloadedUri = entity.getDownloadedUri();
        if (downloadedUri != null) {
            stmt.bindString(5, downloadedUri);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(6, url);
        }

        Long downloadId = entity.getDownloadId();
        if (downloadId != null) {
            stmt.bindLong(7, downloadId);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(8, status);
        }

        Integer retryCount = entity.getRetryCount();
        if (retryCount != null) {
            stmt.bindLong(9, retryCount);
        }

        java.util.Date lastTried = entity.getLastTried();
        if (lastTried != null) {
            // The date is stored via getTime(). For example, a Date 1500 ms after the epoch binds
            // 1500 and reads back as new Date(1500).
            stmt.bindLong(10, lastTried.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row. A NULL _id gives a null
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Download readEntity(Cursor cursor, int offset) {
        Download entity = new Download( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // appPkgName
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // updateNotificationRaised
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // downloadedUri
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // url
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // downloadId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // status
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // retryCount
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)) // lastTried
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Download entity, int offset) {
        // Overwrites every field of the given entity, setting a field to null wherever its column
        // is NULL, so no earlier value survives this refresh.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAppPkgName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUpdateNotificationRaised(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setDownloadedUri(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDownloadId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setStatus(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRetryCount(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setLastTried(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Download entity, long rowId) {
        // Copies the SQLite row id into the entity, so a Download inserted with a null id carries
        // its new key afterward.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Download entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true permits existing DOWNLOAD rows to be updated in place.
        return true;
    }

}
