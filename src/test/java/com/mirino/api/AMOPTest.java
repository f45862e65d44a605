package com.mirino.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AMOPTest {
    @Rule public TemporaryFolder data = new TemporaryFolder();

    private void serve(String path, String json) throws Exception {
        File f = new File(data.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), json.getBytes("UTF-8"));
    }

    @Test
    public void configAppInfoAndAdsComeFromTheCloudApi() throws Exception {
        StubServer stub = StubServer.start(data.getRoot());
        serve("am/config", "{\"success\":true,\"stores\":\"gp,az\",\"durl\":\"null\",\"ad\":\"\"}");
        serve("getappinfo", "{\"success\":true,\"refresh\":\"1\",\"om\":\"\",\"gj\":\"null\",\"az\":\"a\",\"gm\":\"g\"}");
        serve("op/ads", "{\"success\":true,\"info\":\"banner\"}");
        L.GUID = "guid-1";

        Map<String, String> config = AM.getConfig();
        assertEquals("gp,az", config.get("stores"));
        assertNull(config.get("durl"));
        assertNull(config.get("ad"));
        assertSame(config, L.Config);

        Map<String, String> info = AM.getAppInfo("org.example.game");
        assertEquals("", info.get("om"));
        assertNull(info.get("gj"));
        assertEquals("g", info.get("gm"));
        assertNull(AM.getSimilar("org.example.game", null, null, null));
        serve("similar", "{\"similar\":\"org.example.kin\"}");
        assertEquals("org.example.kin", AM.getPkgInfo("org.example.game", "fish & chips", null, null));
        assertEquals("org.example.kin", AM.getDURL("org.example.game", null));
        assertTrue(stub.requests().stream().anyMatch(r -> "id=org.example.game&sg1=fish+%26+chips".equals(r.query)));

        assertEquals("banner", OP.getAds("org.example.game").get("info"));
        OP.PostAppInfo("gp", "{}");

        StubServer.Request ads = stub.waitFor("/op/ads", 0);
        assertEquals("service-a.example", ads.host);
        assertEquals("id=org.example.game&guid=guid-1", ads.query);
        StubServer.Request post = stub.waitFor("/op/appinfo", 0);
        assertEquals("POST", post.method);
        assertTrue(post.body, post.body.contains("store=gp") && post.body.contains("guid=guid-1"));
        assertEquals("service-b.example", stub.waitFor("/getappinfo", 0).host);
    }
}
