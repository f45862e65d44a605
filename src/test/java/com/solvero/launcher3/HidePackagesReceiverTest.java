package com.solvero.launcher3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HidePackagesReceiverTest {

    @Test
    public void broadcastsAddAndRemoveAHiddenPackage() {
        Context context = RuntimeEnvironment.getApplication();
        HidePackagesReceiver.loadBstData(context);
        context.sendBroadcast(new Intent("com.android.server.action.BST_ADD_HIDE_PACKAGE").putExtra("pkgName", "org.example.game"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HidePackagesReceiver.isBstHiddenPkg("org.example.game"));

        context.sendBroadcast(new Intent("com.android.server.action.BST_REMOVE_HIDE_PACKAGE").putExtra("pkgName", "org.example.game"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(HidePackagesReceiver.isBstHiddenPkg("org.example.game"));
    }
}
