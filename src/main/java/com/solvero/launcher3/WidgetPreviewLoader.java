/*
 * Keeps widget and shortcut previews in a SQLite database opened through CacheDb.
 * removePackageFromDb deletes all of one package's rows. The primary key is name plus size, not
 * the package, so one package can own many rows.
 */
package com.solvero.launcher3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The widget and shortcut preview cache, one row per preview, keyed by package.
 */
public class WidgetPreviewLoader {
    static final String TABLE_NAME = "shortcut_and_widget_previews";
    static final String COLUMN_PACKAGE = "package_name";

    public static class CacheDb extends SQLiteOpenHelper {
        CacheDb(Context context) {
            // This is schema version 1. onUpgrade is empty, so raising the version would leave the
            // old table as it is.
            super(context, "widgetpreviews.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_PACKAGE
                    + " TEXT NOT NULL, name TEXT NOT NULL, size TEXT NOT NULL, preview_bitmap BLOB,"
                    + " PRIMARY KEY (name, size))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static void removePackageFromDb(CacheDb cacheDb, String packageName) {
        // The package name is bound as a "?" argument, so its text is never parsed as SQL. Each
        // call asks the helper for a writable database.
        cacheDb.getWritableDatabase().delete(TABLE_NAME, COLUMN_PACKAGE + " = ?", new String[] {packageName});
    }
}
