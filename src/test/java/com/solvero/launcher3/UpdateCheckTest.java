/*
 * Checks the launcher's update check against a stub server that serves
 * static/torqueLauncherVersion.txt. The check runs only when last_checked_time is more than a day
 * old. A newer version is stored as update_version and shown in a dialog, whose positive button
 * opens the launcher's own store page. A stored update_version is shown again once
 * dialog_shown_time is over a day old, and dismissing the dialog stamps that time anew.
 */
package com.solvero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = context.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), 0);
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start(data.getRoot());
        // AsyncTasks run on the calling thread, so each check has finished when execute or setup
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void launcherStartFindsANewVersionAndUpdateOpensTheStore() throws Exception {
        File version = new File(data.getRoot(), "static/torqueLauncherVersion.txt");
        version.getParentFile().mkdirs();
        // 999 is taken as a newer version, so the start-up check raises the dialog.
        Files.write(version.toPath(), "999\n".getBytes());
        Robolectric.buildActivity(Launcher.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The file holds "999\n" but "999" is stored, so the trailing newline is dropped.
        assertEquals("999", sp.getString("update_version", ""));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + context.getPackageName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void checksAtMostDailyAndRemindsADayAfterTheDialog() throws Exception {
        // A check one minute short of a day ago is too recent, so starting the launcher sends no
        // request.
        sp.edit().putLong("last_checked_time", System.currentTimeMillis() - DAY + 60000).commit();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stub.requests().size());

        // A check one minute over a day ago allows a new one; the stub has no version file, so no
        // dialog appears.
        sp.edit().putLong("last_checked_time", System.currentTimeMillis() - DAY - 60000).commit();
        new UpdateCheck(launcher).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/static/torqueLauncherVersion.txt", stub.requests().get(0).path);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The fetch above stamped last_checked_time, so this run sends no request; still, a stored
        // update_version whose dialog is over a day old brings the reminder back.
        sp.edit().putString("update_version", "999").putLong("dialog_shown_time", System.currentTimeMillis() - DAY - 60000).commit();
        new UpdateCheck(launcher).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stub.requests().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The negative button opens nothing and stamps dialog_shown_time with the current time.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(sp.getLong("dialog_shown_time", 0) > System.currentTimeMillis() - 60000);
    }
}
