/*
 * Fills LauncherProvider's static webApps with 13 apps ranked 0 to 12. It stores a widget-preview
 * row for app11 and app12 and delivers a package-removed broadcast for each. Previews of a package
 * among the first twelve web apps are kept and others are deleted. So app11, the twelfth at index
 * 11, keeps its row and app12, the thirteenth, loses it.
 */
package com.solvero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageChangedReceiverTest {

    @Test
    public void dropsPreviewsOfAChangedPackageUnlessAmongTheFirstTwelveWebApps() {
        Context context = RuntimeEnvironment.getApplication();
        // webApps is static, so entries left by earlier tests are cleared first.
        LauncherProvider.webApps.clear();
        for (int i = 0; i < 13; i++) {
            LauncherProvider.webApps.add(AppModel.build(context, "{\"pkgName\":\"org.example.app" + i + "\",\"title\":\"App\",\"rank\":" + i + "}"));
        }
        // The state is given the application context before its preview cache database is opened
        // below.
        LauncherAppState.setApplicationContext(context);
        SQLiteDatabase db = LauncherAppState.getInstance().getWidgetPreviewCacheDb().getWritableDatabase();
        for (String pkg : new String[] {"org.example.app11", "org.example.app12"}) {
            ContentValues row = new ContentValues();
            row.put("package_name", pkg);
            row.put("name", pkg + "/.Widget");
            // These three columns describe a preview; only package_name matters to the check
            // below.
            row.put("size", "64x64");
            db.insert("shortcut_and_widget_previews", null, row);
            // The system sends this broadcast (Robolectric drops it from an app): deliver it to
            // the receivers the manifest registers for it.
            Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg));
            for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(removed)) {
                receiver.onReceive(context, removed);
            }
        }

        try (Cursor c = db.rawQuery("SELECT package_name FROM shortcut_and_widget_previews", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("org.example.app11", c.getString(0));
        }
    }
}
