/*
 * Checks that HCC's static commands reach a local stub HTTP server as request paths, in call
 * order, with the port read from the bst.config.bstandroidport system property.
 */
package com.mirino.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HCCTest {
    @Rule public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void commandsReachTheHostServerOnTheConfiguredPort() throws Exception {
        // The stub records each request it receives; overriding the property below is what points
        // the code under test at the stub's port.
        StubServer stub = StubServer.start(data.getRoot());
        ShadowSystemProperties.override("bst.config.bstandroidport", String.valueOf(stub.httpPort()));
        Context context = RuntimeEnvironment.getApplication();

        HCC.runex(context, "org.example.game", "org.example.game.Main");
        HCC.setAppMode(context, "tvmode");

        List<StubServer.Request> got = stub.requests();
        assertEquals(2, got.size());
        // The package and the activity are joined to the command with '+' and '/', so runex with
        // these two names yields exactly this path.
        assertEquals("/runex+org.example.game/org.example.game.Main", got.get(0).path);
        assertEquals("/tvmode", got.get(1).path);
    }
}
