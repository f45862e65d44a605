/*
 * Covers S2PHelper's two checks. Mapping counts as done only once the S2P package is installed and
 * its own "FL" preferences hold a token. The setup activity starts only when both S2P and the
 * com.android.vending package are installed, and its intent carries the game's package and title.
 */
package com.mirino.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.teldelio.home.Jobs;

@RunWith(RobolectricTestRunner.class)
public class S2PHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mappingIsDoneOnceTheS2PAppHoldsAToken() throws Exception {
        S2PHelper helper = new S2PHelper(app);
        assertFalse(helper.isS2PMappingDone());
        // Installing the package alone is not enough; the next assertion shows that the token is
        // also needed.
        Jobs.installApp(app, "com.mirino.s2p", "com.mirino.s2p", 0);
        assertFalse(helper.isS2PMappingDone());
        // Writes into the S2P package's own "FL" preferences through a package context, which is
        // where the helper reads the token, as the next assertion shows.
        app.createPackageContext("com.mirino.s2p", 0).getSharedPreferences("FL", 0).edit().putString("token", "t1").commit();
        assertTrue(helper.isS2PMappingDone());
    }

    @Test
    public void setupStartsOnlyWithBothS2PAndTheMarket() {
        S2PHelper helper = new S2PHelper(app);
        Jobs.installApp(app, "com.mirino.s2p", "com.mirino.s2p", 0);
        helper.startS2PGPSetup("org.example.game", "Game", "http://cdn.example/game.apk");
        // With only S2P installed, the call starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        Jobs.installApp(app, "com.android.vending", "com.android.vending", 0);
        helper.startS2PGPSetup("org.example.game", "Game", "http://cdn.example/game.apk");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.mirino.START_S2PGP_SETUP", started.getAction());
        assertEquals("org.example.game", started.getStringExtra("pkg"));
        assertEquals("Game", started.getStringExtra("title"));
        // The helper holds the application, and an activity started from a non-activity context
        // needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
