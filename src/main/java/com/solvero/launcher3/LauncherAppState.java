/*
 * Holds launcher state in static fields and a lazily made singleton. setApplicationContext must
 * run before getWidgetPreviewCacheDb, because the cache helper is built from the stored context on
 * its first call. getDynamicGrid returns null until initDynamicGrid has run. getInstance has no
 * locking.
 */
package com.solvero.launcher3;

import android.content.Context;

/**
 * Process-wide launcher state: the application context, the preferences file name, the widget
 * preview cache and the icon grid (made on first use by initDynamicGrid).
 */
public class LauncherAppState {
    private static final String SHARED_PREFERENCES_KEY = "com.solvero.launcher3.prefs";

    private static Context sContext;
    private static LauncherAppState INSTANCE;

    private DynamicGrid mDynamicGrid;
    private WidgetPreviewLoader.CacheDb mWidgetPreviewCacheDb;

    public static void setApplicationContext(Context context) {
        sContext = context;
    }

    public static LauncherAppState getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LauncherAppState();
        }
        return INSTANCE;
    }

    public static String getSharedPreferencesKey() {
        return SHARED_PREFERENCES_KEY;
    }

    public WidgetPreviewLoader.CacheDb getWidgetPreviewCacheDb() {
        if (mWidgetPreviewCacheDb == null) {
            // The helper is built once, with the context stored at that moment. Later
            // setApplicationContext calls do not reach it.
            mWidgetPreviewCacheDb = new WidgetPreviewLoader.CacheDb(sContext);
        }
        return mWidgetPreviewCacheDb;
    }

    public DynamicGrid getDynamicGrid() {
        return mDynamicGrid;
    }

    public DynamicGrid initDynamicGrid(Context context, int minWidthPx, int minHeightPx,
            int width, int height, int availableWidth, int availableHeight) {
        // Only minWidthPx and availableWidth affect the result; the other sizes are not used. Each
        // call replaces the previous grid.
        mDynamicGrid = new DynamicGrid(new DeviceProfile(context, minWidthPx, availableWidth));
        return mDynamicGrid;
    }
}
