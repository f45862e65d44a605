/*
 * Runs SearchActivity against a stub server reached through the bst.windowsAgent.addr property.
 * The first test fetches offers when APPS.json is absent and checks what each query finds and what
 * a click does. An installed app launches and is logged, and an offer opens its store page or,
 * with a landing url, its tracking url. An offer with an apkUrl is left out, and with S2P and the
 * store installed a click asks for the S2P setup. The second test sets isAppPlayer, so offers are
 * downloaded and installed, and a failed download resets its offer for another try.
 */
package com.solvero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.SilentService;
import stubs.StubServer;
import tv.teldelio.home.Jobs;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Rule public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void findsInstalledAppsAndOffersThenLaunchesOrOpensPlay() throws Exception {
        StubServer stub = StubServer.start(data.getRoot());
        // Logging and host calls from the activity go to this address and land on the stub.
        ShadowSystemProperties.override("bst.windowsAgent.addr", "127.0.0.1:" + stub.httpPort());
        Context context = RuntimeEnvironment.getApplication();
        File offers = new File(data.getRoot(), "affiliate/GetOffers"); // APPS.json is absent: fetched from the offers cloud
        offers.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(offers)) {
            out.write(("{\"top_apps\":[{\"pkgName\":\"org.example.untitled\",\"rank\":5}," // a broken entry is left out
                    + "{\"pkgName\":\"org.example.turbo\",\"title\":\"Turbo\",\"rank\":1,\"keywords\":[\"racing\"]},"
                    + "{\"pkgName\":\"org.example.deal\",\"title\":\"Deal\",\"rank\":4,\"landingUrl\":\"http://cloud.example/track?offer=7\"},"
                    + "{\"pkgName\":\"org.example.turbo2\",\"title\":\"Turbo Two\",\"rank\":3},"
                    + "{\"pkgName\":\"org.example.chess\",\"title\":\"Chess\",\"rank\":2,\"apkUrl\":\"http://cdn.example/chess.apk\"}]}").getBytes());
        }
        ComponentName kart = new ComponentName("org.example.kart", "org.example.kart.Main");
        Jobs.installApp(context, "org.example.kart", "Kart", 0);

        SilentService.install(RuntimeEnvironment.getApplication(), "org.example.turbo2");
        // AsyncTasks run inline, so the offer fetch finishes during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A log request follows the setup; waitFor gives the stub up to 5 s to record it, and the
        // assertion shows it returns null when nothing comes.
        assertNotNull(stub.waitFor("/logappclick", 5000));

        search.mSearchText.setText("kart");
        // "kart" matches the installed app by name, and a non-empty query makes the search button
        // visible.
        assertEquals(1, search.mGridAdapter.getCount());
        assertEquals(View.VISIBLE, search.mSearchButton.getVisibility());
        click(search, 0);
        assertEquals(kart, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        // The launch is reported with app_pkg, and the query itself is logged with keyword.
        assertTrue(stub.waitFor("/PostHttpUrl", 5000).body.contains("app_pkg=org.example.kart"));
        assertTrue(stub.waitFor("/logappsearch", 5000).body.contains("keyword=kart"));

        // No title contains "racing"; Turbo is found through its keywords list.
        search.mSearchText.setText("racing");
        assertEquals(1, search.mGridAdapter.getCount());
        click(search, 0);
        // An offer without an apkUrl or a landing url opens the store's details page for its
        // package.
        assertEquals("market://details?id=org.example.turbo",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        search.mSearchText.setText("turbo"); // Turbo Two is hidden by the host
        assertEquals(1, search.mGridAdapter.getCount());
        search.mSearchText.setText("deal"); // an affiliate offer: its tracking url, marked with this source
        click(search, 0);
        assertTrue(stub.waitFor("/track", 5000).query.contains("source=searchactivity"));

        search.mSearchText.setText("chess");
        // Chess has an apkUrl and is left out while isAppPlayer is false; the second test shows
        // such offers listed when it is true.
        assertEquals(0, search.mGridAdapter.getCount());

        // S2P in place, the store not signed in and the network probe answered: the click asks for the S2P setup
        Jobs.installApp(context, "com.mirino.s2p", "S2P", 0);
        Jobs.installApp(context, "com.android.vending", "Play", 0);
        // An empty file is enough for the stub to answer the probe.
        new FileOutputStream(new File(data.getRoot(), "index.html")).close();
        search.mSearchText.setText("racing");
        click(search, 0);
        Intent setup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.mirino.START_S2PGP_SETUP", setup.getAction());
        assertEquals("org.example.turbo", setup.getStringExtra("pkg"));
    }

    @Test
    @Config(shadows = stubs.Downloads.class)
    public void appPlayerDownloadsAndInstallsAnOfferOrClosesAFailedDownload() throws Exception {
        // Places an apk built for org.example.golf where the stub serves it as golf.apk.
        Jobs.write(data.getRoot(), "golf.apk", Jobs.apk(data.getRoot(), "org.example.golf"));
        StubServer stub = StubServer.start(data.getRoot()); // serves no gone.apk
        ShadowSystemProperties.override("bst.windowsAgent.addr", "127.0.0.1:" + stub.httpPort());
        new ProcessBuilder("pm", "uninstall", "org.example.golf").start().waitFor(); // an earlier run's install
        Context context = RuntimeEnvironment.getApplication();
        Jobs.installApp(context, "org.example.kart", "Kart", 0);
        // The offers come from the APPS file here, so no offers request is made.
        try (FileOutputStream out = context.openFileOutput(SearchActivity.APPS, 0)) {
            out.write(("{\"top_apps\":[{\"pkgName\":\"org.example.golf\",\"title\":\"Golf\",\"rank\":1,\"imgUrl\":\"http://cdn.example/golf.png\",\"apkUrl\":\"http://cdn.example/golf.apk\"},"
                    + "{\"pkgName\":\"org.example.gone\",\"title\":\"Gone\",\"rank\":2,\"imgUrl\":\"http://cdn.example/gone.png\",\"apkUrl\":\"http://cdn.example/gone.apk\"}]}").getBytes());
        }
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class);
        // Set on the activity before setup, so onCreate already sees it.
        controller.get().isAppPlayer = true; // the app player lists the offers it downloads
        SearchActivity search = controller.setup().get();

        search.mSearchText.setText("gone");
        // The item is kept before the click so its status can be watched after the dialog closes.
        AppModel gone = (AppModel) search.mGridAdapter.getItem(0);
        click(search, 0);
        ProgressDialog failed = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The test waits on status 0, the value it treats as "can be tried again".
        Jobs.waitUntil(() -> !failed.isShowing() && gone.getStatus() == 0); // can be tried again

        search.mSearchText.setText("golf");
        AppModel golf = (AppModel) search.mGridAdapter.getItem(0);
        View item = click(search, 0);
        search.mSearchText.setText("kart"); // a new search while it downloads: the tile shows another app
        // The old tile view is rebound to the kart result while golf still downloads; the wait
        // below shows that the download finishes anyway.
        search.mGridAdapter.getView(0, item, search.mSearchGrid);
        // Waits for status 2, after which the package is listed as installed.
        Jobs.waitUntil(() -> golf.getStatus() == 2);
        assertTrue(Files.readAllLines(Jobs.pm("packages").toPath()).contains("org.example.golf"));
    }

    /**
     * Builds the tile with no view to recycle, clicks it through the grid, and idles the main
     * looper so work posted by the click runs; the tile is returned for reuse.
     */
    private static View click(SearchActivity search, int position) {
        View item = search.mGridAdapter.getView(position, null, search.mSearchGrid);
        search.mSearchGrid.performItemClick(item, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return item;
    }
}
