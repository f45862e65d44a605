package com.solvero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadAppTest {

    @Test
    public void downloadsTheOfferNamedByItsApkUrlWithProgress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("APPS.json", 0)) {
            out.write("{\"top_apps\":[{\"pkgName\":\"org.example.chess\",\"title\":\"Chess\",\"rank\":2,\"apkUrl\":\"http://cdn.example/chess.apk\"}]}".getBytes());
        }
        Intent start = new Intent(context, DownloadApp.class).putExtra("skipS2PNotShowingPopUp", true)
                .putExtra("apkUrl", "HTTP://cdn.example/chess.apk");
        Robolectric.buildService(DownloadApp.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        try (Cursor queued = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query())) {
            assertEquals(1, queued.getCount());
            queued.moveToFirst();
            assertEquals("http://cdn.example/chess.apk", queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
        }
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString().endsWith("org.example.chess"));
    }
}
