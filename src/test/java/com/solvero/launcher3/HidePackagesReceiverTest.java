/*
 * Sets up the Launcher activity, then sends add and remove broadcasts for one package. Each
 * broadcast updates both isBstHiddenPkg and a Set serialized to .bstdata.bin in the app's files
 * folder, which saved reads back.
 */
package com.solvero.launcher3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HidePackagesReceiverTest {

    @Test
    public void broadcastsAddAndRemoveAHiddenPackageInTheLaunchersFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A check time of now keeps the launcher's start-up update check from sending any request.
        context.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), 0).edit()
                .putLong("last_checked_time", System.currentTimeMillis()).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the start's update check ends within the test
        Robolectric.buildActivity(Launcher.class).setup();
        context.sendBroadcast(new Intent("com.android.server.action.BST_ADD_HIDE_PACKAGE").putExtra("pkgName", "org.example.game"));
        // The broadcast is delivered through the main looper, so the looper is idled before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HidePackagesReceiver.isBstHiddenPkg("org.example.game"));
        assertTrue(saved(context).contains("org.example.game"));

        context.sendBroadcast(new Intent("com.android.server.action.BST_REMOVE_HIDE_PACKAGE").putExtra("pkgName", "org.example.game"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(HidePackagesReceiver.isBstHiddenPkg("org.example.game"));
        assertFalse(saved(context).contains("org.example.game"));
    }

    /**
     * Reads the file with Java serialization; the cast assumes the receiver writes a single Set
     * object.
     */
    private static Set<?> saved(Context context) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), ".bstdata.bin")))) {
            return (Set<?>) in.readObject();
        }
    }
}
