/*
 * Runs the DownloadApp service against APPS.json offers and a stub server. A good download shows a
 * progress dialog titled with the package and saves the file under the package name in the public
 * downloads folder. It then installs the file with "pm install -r" and closes the dialog. A
 * download the server cannot serve only closes its dialog. The stubs.Downloads shadow and the Jobs
 * helpers supply the download and package-manager side.
 */
package com.solvero.launcher3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;
import tv.teldelio.home.Jobs;

/** Job B3: DownloadApp downloads the APPS.json offer named by its apkUrl and installs it as root. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = stubs.Downloads.class)
public class DownloadAppTest {
    @Rule public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void downloadsTheOfferNamedByItsApkUrlAndInstallsIt() throws Exception {
        // These are the apk bytes for this package, later compared with the saved file; writing
        // them as chess.apk lets the stub serve them at the offer's apkUrl.
        byte[] apk = Jobs.apk(data.getRoot(), "org.example.chess");
        Jobs.write(data.getRoot(), "chess.apk", apk);
        StubServer.start(data.getRoot());
        File pmLog = Jobs.pm("log");
        // Only log text written after this offset counts, so installs from earlier runs are
        // ignored.
        long logStart = pmLog.length();
        new ProcessBuilder("pm", "uninstall", "org.example.chess").start().waitFor(); // and its install
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("APPS.json", 0)) {
            out.write("{\"top_apps\":[{\"pkgName\":\"org.example.chess\",\"title\":\"Chess\",\"rank\":2,\"apkUrl\":\"http://cdn.example/chess.apk\"}]}".getBytes());
        }
        Intent start = new Intent(context, DownloadApp.class).putExtra("skipS2PNotShowingPopUp", true)
                .putExtra("apkUrl", "HTTP://cdn.example/chess.apk");
        // The dialog and the saved file already exist when startCommand returns, which is why they
        // are checked at once.
        Robolectric.buildService(DownloadApp.class, start).create().startCommand(0, 1);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading org.example.chess", shadowOf(dialog).getTitle().toString());
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, dialog.getWindow().getAttributes().type); // a service's dialog is an overlay
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "org.example.chess");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        // The polling thread sees the download finish, then installs the saved file through the root shell (pm).
        String install = "pm install -r " + saved.getPath() + "\n";
        File packages = Jobs.pm("packages");
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds until the install command shows in the log text written after
        // logStart and the package shows in the package list.
        while (!(pmLog.exists() && new String(Files.readAllBytes(pmLog.toPath())).substring((int) logStart).contains(install)
                && Files.readAllLines(packages.toPath()).contains("org.example.chess"))) {
            assertTrue("no install", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // The dialog is closed through the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFailedDownloadClosesItsDialog() throws Exception {
        StubServer.start(data.getRoot()); // serves no apk
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("APPS.json", 0)) {
            out.write("{\"top_apps\":[{\"pkgName\":\"org.example.gone\",\"title\":\"Gone\",\"rank\":1,\"apkUrl\":\"http://cdn.example/gone.apk\"}]}".getBytes());
        }
        // This is the same start as in the first test, but for an offer whose apk the stub does
        // not serve.
        Robolectric.buildService(DownloadApp.class, new Intent(context, DownloadApp.class).putExtra("skipS2PNotShowingPopUp", true)
                .putExtra("apkUrl", "http://cdn.example/gone.apk")).create().startCommand(0, 1);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        Jobs.waitUntil(() -> !dialog.isShowing());
    }
}
