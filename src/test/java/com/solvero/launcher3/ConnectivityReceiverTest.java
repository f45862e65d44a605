/*
 * Delivers connectivity changes to the manifest's receivers by hand and counts the stats requests
 * they send to the stub server. A "dau_timestamp" preference throttles sending. A refused send
 * leaves it unset and is retried on the next change, even when the timestamp lies within 12 hours.
 * An accepted send stamps the current time and stops further sends inside that window.
 */
package com.solvero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {
    @Rule public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void sendsStatsAtMostEveryTwelveHoursAndRetriesAfterARefusal() throws Exception {
        StubServer stub = StubServer.start(data.getRoot()); // no reply file yet: the stats server answers 404
        // AsyncTask work runs on the calling thread, so each request has been made by the time
        // connectivityChanged returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences sp = context.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), 0);

        connectivityChanged(context);
        assertEquals(1, stub.requests().size());
        assertTrue(stub.requests().get(0).body.contains("is_app_player=false"));
        // The 404 reply left the timestamp unset.
        assertEquals(0, sp.getLong("dau_timestamp", 0));

        // Serving a file at this path makes the stats endpoint answer with a success instead of
        // 404.
        File ok = new File(data.getRoot(), "bigquery/launcherstats");
        ok.getParentFile().mkdirs();
        Files.write(ok.toPath(), "ok".getBytes());
        long recent = System.currentTimeMillis() - 60000;
        sp.edit().putLong("dau_timestamp", recent).commit();
        connectivityChanged(context); // within 12 h, but the refused send is retried
        assertEquals(2, stub.requests().size());
        // The accepted send stamps the current time, which is later than the minute-old value set
        // above.
        assertTrue(sp.getLong("dau_timestamp", 0) > recent);

        // The time is now stamped within 12 hours and the last send was accepted, so this change
        // sends nothing.
        connectivityChanged(context);
        assertEquals(2, stub.requests().size());
    }

    /**
     * Finds every receiver the manifest registers for CONNECTIVITY_ACTION and calls each one
     * directly with the test's context.
     */
    private static void connectivityChanged(Context context) {
        // A system broadcast (Robolectric drops it from an app): deliver it to the manifest's receivers.
        Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(changed)) {
            receiver.onReceive(context, changed);
        }
    }
}
