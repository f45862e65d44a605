/*
 * Runs the AdScreen and GuidanceScreenForAd services with ad intents and watches the views they
 * add to Robolectric's window manager shadow. Each intent carries a game package, an is_show_ad
 * flag and an adPkg JSON with the advertised package, its url, image urls and show limits. The
 * stub server serves the images and also receives host commands on the configured port. The tests
 * cover clicking a poster, per-game limits, downloading the advertised app, a missing poster and
 * an image server that never answers.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.StubServer;
import tv.teldelio.home.dao.Download;
import tv.teldelio.home.db.DatabaseLoader;
import tv.teldelio.home.utils.AdScreen;
import tv.teldelio.home.utils.GuidanceScreenForAd;
import tv.teldelio.home.utils.Utils;

/** Job 25: the ad overlays the host asks for when a game starts. */
@RunWith(RobolectricTestRunner.class)
public class AdOverlayTest {
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;

    @Before
    public void images() throws Exception {
        stub = StubServer.start(data.getRoot());
        // One Downloader per process; each test has a new application.
        org.robolectric.util.ReflectionHelpers.setStaticField(tv.teldelio.home.download.Downloader.class, "instance", null);
        // Host commands such as launchplay reach the stub through this port.
        ShadowSystemProperties.override("bst.config.bstandroidport", String.valueOf(stub.httpPort()));
        new File(data.getRoot(), "ads").mkdir();
        // Both images are 4x3 PNGs under /ads/, matching the poster and button urls that ad()
        // uses.
        for (String name : new String[] {"adtest_poster.png", "adtest_button.png"}) {
            ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(data.getRoot(), "ads/" + name));
        }
    }

    /** Lets the services' ad threads and the main looper finish. */
    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    private List<View> overlays() {
        // Lists the views now added to the window manager; each ad overlay is one such view.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * The adPkg always names org.example.ad, with show limits passed as strings. With url "market"
     * a click goes to the store through launchplay, while an apk url makes the guidance poster
     * download the app.
     */
    private static Intent ad(Class<?> service, String pkg, String showAd, String url) {
        String poster = "\"adposter_url\":\"http://cdn.example/ads/adtest_poster.png\",\"icon_url\":\"http://cdn.example/i.png\"";
        return new Intent(RuntimeEnvironment.getApplication(), service).putExtra("pkg", pkg).putExtra("is_show_ad", showAd)
                .putExtra("adPkg", "{\"recom_pkg\":\"org.example.ad\",\"url\":\"" + url + "\"," + poster
                        + ",\"showad_total_num\":\"2\",\"showad_repeat_time\":\"24\",\"show_num\":\"1\","
                        + "\"play_button_url\":\"http://cdn.example/ads/adtest_button.png\"}");
    }

    @Test
    public void adScreenShowsThePosterAndItsButtonOpensPlayOncePerPeriod() throws Exception {
        ServiceController<AdScreen> service = Robolectric.buildService(AdScreen.class, ad(AdScreen.class, "org.example.game", "1", "market"));
        service.create().startCommand(0, 1);
        idle();
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(stub.waitFor("/ads/adtest_button.png", 1000));
        // The shown ad is recorded in adScreen.db in the app's files folder.
        assertTrue(new File(app.getFilesDir(), "adScreen.db").length() > 0);

        overlay.findViewById(R.id.ad_play_store).performClick();
        // The click sends launchplay with the advertised package to the host, removes the overlay
        // and marks the game's ad as shown and clicked.
        assertEquals("/launchplay+org.example.ad", stub.waitFor("/launchplay", 5000).path);
        assertTrue(overlays().isEmpty());
        assertEquals("1", Utils.getSharedPrefValue(app, "org.example.game_AD_SHOWN"));
        assertEquals("1", Utils.getSharedPrefValue(app, "org.example.game_AD_CLICKED"));

        // Clicked: no ad for this game until the repeat time has passed; is_show_ad 0 removes one.
        service.withIntent(ad(AdScreen.class, "org.example.game", "1", "market")).startCommand(0, 2);
        idle();
        assertTrue(overlays().isEmpty());
        // The first game's click does not hold back another game's ad.
        service.withIntent(ad(AdScreen.class, "org.example.other", "1", "market")).startCommand(0, 3);
        idle();
        assertEquals(1, overlays().size());
        service.withIntent(ad(AdScreen.class, "org.example.other", "0", "market")).startCommand(0, 4);
        idle();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void guidancePosterClickDownloadsTheAdvertisedApp() throws Exception {
        // The service is created once and onStartCommand is called directly with each intent.
        Service service = Robolectric.buildService(GuidanceScreenForAd.class).create().get();
        // no ad package ("do nothing") while no overlay is up: nothing shows, the service lives on
        service.onStartCommand(ad(GuidanceScreenForAd.class, "org.example.game", "1", "").putExtra("adPkg", "{\"recom_pkg\":\"\"}"), 0, 0);
        idle();
        assertTrue(overlays().isEmpty());
        // An http url in adPkg means an apk to download rather than a store page.
        service.onStartCommand(ad(GuidanceScreenForAd.class, "org.example.game", "1", "http://cdn.example/ad.apk"), 0, 1);
        idle();
        assertEquals(1, overlays().size());
        overlays().get(0).findViewById(R.id.ad_poster).performClick();
        assertTrue(overlays().isEmpty());
        Download row = null;
        // The download row is written off the test thread, so the query is retried up to 100
        // times, 50 ms apart, for about 5 s.
        for (int i = 0; i < 100 && row == null; i++, Thread.sleep(50)) {
            row = DatabaseLoader.getDaoSession(app).getDownloadDao().queryBuilder().unique();
        }
        assertEquals("org.example.ad", row.getAppPkgName());
        assertEquals("http://cdn.example/ad.apk", row.getUrl());
        // The poster click both stores a Download row and enqueues one request with the system
        // DownloadManager.
        assertEquals(1, shadowOf((android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        // Shown show_num times: no more; nor for an app that is installed.
        service.onStartCommand(ad(GuidanceScreenForAd.class, "org.example.game", "1", "market"), 0, 2);
        idle();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.example.ad";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // This game's ad is again for org.example.ad, which is now installed, so nothing shows.
        service.onStartCommand(ad(GuidanceScreenForAd.class, "org.example.next", "1", "market"), 0, 3);
        idle();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void aMissingPosterWhileAnAdShowsTakesItDownAndTheNextAdStillShows() throws Exception {
        for (Class<? extends Service> type : Arrays.asList(AdScreen.class, GuidanceScreenForAd.class)) {
            ServiceController<? extends Service> service = Robolectric.buildService(type, ad(type, "org.example.first", "1", "market"));
            service.create().startCommand(0, 1);
            idle();
            assertEquals(1, overlays().size());
            Intent missing = ad(type, "org.example.second", "1", "market");
            // Swaps in another advertised package and a poster path the stub does not have, so the
            // poster fails to load.
            missing.putExtra("adPkg", missing.getStringExtra("adPkg").replace("org.example.ad", "org.example.ad2").replace("adtest_poster", "missing"));
            service.withIntent(missing).startCommand(0, 2);
            idle();
            // The failed ad also takes down the overlay that was already showing.
            assertTrue(overlays().isEmpty());
            service.withIntent(ad(type, "org.example.third", "1", "market")).startCommand(0, 3);
            idle();
            assertEquals(1, overlays().size());
            assertEquals(View.VISIBLE, overlays().get(0).getVisibility());
            service.destroy();
        }
    }

    @Test
    public void aSlowPosterLeavesTheMainThreadFree() throws Exception {
        for (Class<? extends Service> type : Arrays.asList(AdScreen.class, GuidanceScreenForAd.class)) {
            ServerSocket slow = new ServerSocket(0); // takes the connection, answers nothing, closes in 2 s
            new Thread(() -> { try { Thread.sleep(2000); slow.close(); } catch (Exception e) { } }).start();
            Intent intent = ad(type, "org.example.slow", "1", "market");
            // Points every cdn.example url in adPkg at the silent socket, so each image fetch
            // hangs until the socket closes.
            intent.putExtra("adPkg", intent.getStringExtra("adPkg").replace("cdn.example/", "cdn.example:" + slow.getLocalPort() + "/"));
            long start = System.currentTimeMillis();
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // The start returns within a second although the fetch hangs for 2 s, so the fetch
            // runs off the main thread.
            assertTrue(System.currentTimeMillis() - start < 1000);
            idle();
            // Once the socket closes, the poster load fails and no overlay is left.
            assertTrue(overlays().isEmpty());
        }
    }
}
