/*
 * Runs the home screen TeldeLioMain_ and AllAppsFullGrid_ in a 1920×1080 landscape configuration.
 * System properties point the settings, agent and game-manager addresses at a StubServer that
 * serves JSON from a temporary folder. Each test writes the files it wants served, opens the home
 * screen, then waits with settle() or next() until the pending counter handed to
 * HomeScreenTest.freshStart reaches zero. The tests check the rows from HomeScreenTest.rows, the
 * activities started and the requests the stub received. Exceptions thrown on any thread or inside
 * an EventBus subscriber are collected, and the test fails in @After unless none were thrown.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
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
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;
import stubs.SilentService;
import stubs.StubServer;
import tv.teldelio.home.dao.Download;
import tv.teldelio.home.dao.RecentlyLaunched;
import tv.teldelio.home.data.ChannelBean;
import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.data.WebApp;
import tv.teldelio.home.db.DatabaseLoader;
import tv.teldelio.home.download.Downloader;
import tv.teldelio.home.events.Event;
import tv.teldelio.home.utils.Utils;

/**
 * Jobs 1-8 of the home screen from their starts (TeldeLioMain_, its tiles, gestures, keys and
 * broadcast, AllAppsFullGrid_), against data each test serves through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land")
public class HomeJobsTest {
    /**
     * The CDN prefix is followed by an oem folder: "teldelio/", the oem set in setUp, or the
     * default folder tried after it.
     */
    static final String CDN = "public/appsettings/Dynamic-Json/app_player/";
    /**
     * The settings-server prefix; sourcesAreTriedInOrderAfterTheRedirectCheck shows its files are
     * asked for before the CDN's.
     */
    static final String API = "api/appsettings/";
    /**
     * A single channel, id 2 of type apps; app() gives every entry channel id 2, so each app lands
     * in this "Games" row unless a test edits the ids.
     */
    static final String NAMES = "[{\"id\": 2, \"key\": \"games\", \"name\": \"Games\", \"type\": \"apps\"}]";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared with HomeScreenTest.freshStart; settle() and next() treat zero as no background work
     * left.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Written from background threads and from the bus, so it needs a list that is safe to add to
     * concurrently.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test; tests that call start again replace it, so requests() then
        // holds only what the next home screen asks for.
        stub = StubServer.start(data.getRoot());
        String agent = "127.0.0.1:" + stub.httpPort();
        ShadowSystemProperties.override("bst.config.oem", "teldelio");
        // Feature bits 0: offers are merged in and the theme bit is off until a test sets them.
        ShadowSystemProperties.override("bst.config.appsfeatures", "0");
        ShadowSystemProperties.override("bst.config.version", "");
        // The agent, game-manager and Android-port settings all point at the stub, so launches and
        // click reports become requests the tests can wait for.
        ShadowSystemProperties.override("bst.config.bstandroidport", String.valueOf(stub.httpPort()));
        ShadowSystemProperties.override("bst.windowsAgent.addr", agent);
        ShadowSystemProperties.override("bst.gamemanager.addr", agent);
        // The static base url keeps the first base that answered; clearing it lets each test
        // choose its source again.
        TeldeLioMain.BASE_URL = null;
        Jobs.installApp(app, "org.example.marbles", "Marble Run", 0);
        Jobs.installApp(app, "org.example.notepad", "Note Pad", 0);
        Jobs.installApp(app, "org.example.secret", "Hidden Game", 0);
        // Marks org.example.secret so it is left out of the recently played row and of the
        // installed grid, as two of the tests check.
        SilentService.install(app, "org.example.secret");
        HomeScreenTest.freshStart(pending, pool);
        // A background task that throws fails the test (AA's executor would hide it).
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Registering this test puts onEvent below on the bus, so SubscriberExceptionEvents reach
        // crashes.
        EventBus.getDefault().register(this); // and so does an event handler that throws (the bus logs it)
    }

    /**
     * EventBus finds this handler by its onEvent name and event type.
     */
    public void onEvent(SubscriberExceptionEvent e) {
        crashes.add(e.throwable);
    }

    @After
    public void restoreExecutor() {
        // Puts back AndroidAnnotations' executor, replaced during setUp, so later tests run
        // background tasks as usual.
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        pool.shutdownNow();
        Thread.setDefaultUncaughtExceptionHandler(null);
        EventBus.getDefault().unregister(this);
        // Comparing the string form makes a failure print every collected throwable.
        assertEquals("[]", crashes.toString());
    }

    // Job 1: without names or apps the error panel shows; its retry button fetches again, even
    // when the daily update is not due.
    @Test
    public void missingDataShowsErrorPanelAndRetryFetches() throws Exception {
        // Nothing is served, so the fetch fails and the error panel shows in place of the loading
        // panel.
        TeldeLioMain main = home().get();
        assertEquals(View.VISIBLE, main.rlNoInternetError.getVisibility());
        assertEquals(View.GONE, main.rlChannelRowsLoading.getVisibility());
        // Only the recently played row is present.
        assertEquals(1, main.channelsContainer.getChildCount());
        Download download = new Download(null, "APP", "org.example.dl", null, null, "http://cdn.example/x.apk", 7L, "IN_PROGRESS", 0, new Date());
        // Download events for an app in no row must not throw; the @After check would catch it.
        EventBus.getDefault().post(new Event.DownloadProgressEvent(40, download, Downloader.TYPE.APP));
        EventBus.getDefault().post(new Event.DownloadCompleteEvent(download));

        Jobs.write(data.getRoot(), API + "channel_names.json", NAMES.getBytes());
        Jobs.write(data.getRoot(), API + "channel_apps.json", apps(app("org.example.tinyfarm", "Tiny Farm", 1, "")).getBytes());
        // Marking the update as just done shows that the retry fetches even when the daily refresh
        // is not due.
        new MyPrefs_(app).channelsLastUpdate().put(System.currentTimeMillis());
        main.findViewById(R.id.btnRetrySetup).performClick();
        settle();
        assertEquals(View.GONE, main.rlNoInternetError.getVisibility());
        // Element 0 is the recently played row, so the sublist is the first channel row.
        assertEquals(Arrays.asList("Games: Tiny Farm"), HomeScreenTest.rows(main).subList(1, 2));
    }

    // Job 1: a channel id that is no number is skipped; the app's other ids still place it.
    @Test
    public void nonNumericChannelIdIsSkipped() throws Exception {
        Jobs.write(data.getRoot(), API + "channel_names.json", NAMES.getBytes());
        // The ids become ["new", 2]: "new" is skipped and 2 still places the app in Games.
        Jobs.write(data.getRoot(), API + "channel_apps.json", apps(app("org.example.tinyfarm", "Tiny Farm", 1, "")).replace("[2]", "[\"new\", 2]").getBytes());
        assertEquals("Games: Tiny Farm", HomeScreenTest.rows(home().get()).get(1));
    }

    // Job 2: fetched at most daily; a good fetch is backed up, a failed one rolls the set back.
    @Test
    public void refreshIsDailyAndRollsBackAFailedFetch() throws Exception {
        Jobs.write(data.getRoot(), API + "channel_names.json", NAMES.getBytes());
        Jobs.write(data.getRoot(), API + "channel_apps.json", apps(app("org.example.tinyfarm", "Tiny Farm", 1, "")).getBytes());
        home();
        // A good fetch leaves a ".old" copy of the apps file in the cache, which a later failed
        // fetch restores.
        assertTrue(new File(Utils.getCacheFolder(app), "channel_apps.json.old").isFile());

        Jobs.write(data.getRoot(), API + "channel_names.json", NAMES.replace("Games", "Arcade").getBytes());
        // The names are renamed and the apps file is deleted, so a fetch now would get new names
        // but a 404 for the apps.
        new File(data.getRoot(), API + "channel_apps.json").delete();
        stub = StubServer.start(data.getRoot());
        TeldeLioMain second = home().get();
        // A second home screen within the day fetches nothing and still shows the cached rows.
        assertTrue(stub.requests().stream().noneMatch(r -> r.path.endsWith("channel_names.json")));
        assertEquals("Games: Tiny Farm", HomeScreenTest.rows(second).get(1));

        // Setting -1 forces a refresh: the names are fetched (the zero timeout only checks they
        // were asked for), the apps fail, and the whole set rolls back, so "Arcade" shows nowhere
        // and the cache holds the original NAMES.
        new MyPrefs_(app).channelsLastUpdate().put(-1L);
        TeldeLioMain third = home().get();
        assertNotNull(stub.waitFor("/" + API + "channel_names.json", 0));
        assertEquals("Games: Tiny Farm", HomeScreenTest.rows(third).get(1));
        assertEquals(NAMES, Utils.readCachedFile(app, "channel_names.json").trim());
    }

    // Job 2: the redirect check comes first; then the settings server, the CDN for the oem, the
    // CDN for "bluestacks"; once a redirect prefix is stored, only the files under it.
    @Test
    public void sourcesAreTriedInOrderAfterTheRedirectCheck() throws Exception {
        // The names exist only in the oem folder and the apps only in the default folder, so one
        // row needs both sources.
        Jobs.write(data.getRoot(), CDN + "teldelio/channel_names.json", NAMES.getBytes());
        Jobs.write(data.getRoot(), CDN + "bluestacks/channel_apps.json", apps(app("org.example.tinyfarm", "Tiny Farm", 1, "")).getBytes());
        assertEquals("Games: Tiny Farm", HomeScreenTest.rows(home().get()).get(1));
        List<String> paths = paths();
        // The redirect check is asked for before the settings server, and the settings server's
        // apps before the CDN's default folder.
        assertTrue(paths.indexOf("/" + API + "redirect_url.json") < paths.indexOf("/" + API + "channel_names.json"));
        assertTrue(paths.indexOf("/" + API + "channel_apps.json") < paths.indexOf("/" + CDN + "bluestacks/channel_apps.json"));

        // The settings server now returns a redirect prefix, which the next refresh stores and
        // then reads both files from.
        Jobs.write(data.getRoot(), API + "redirect_url.json", "{\"redirect_url\": \"http://cdn.example/redir/\"}".getBytes());
        Jobs.write(data.getRoot(), "redir/channel_names.json", NAMES.replace("Games", "Moved").getBytes());
        Jobs.write(data.getRoot(), "redir/channel_apps.json", apps(app("org.example.skyhopper", "Sky Hopper", 1, "")).getBytes());
        stub = StubServer.start(data.getRoot());
        new MyPrefs_(app).channelsLastUpdate().put(-1L);
        TeldeLioMain.BASE_URL = null; // as after a restart: it keeps the first base that answered
        assertEquals("Moved: Sky Hopper", HomeScreenTest.rows(home().get()).get(1));
        // With the prefix stored, the settings server's apps file is never asked for.
        assertTrue(paths().stream().noneMatch(p -> p.equals("/" + API + "channel_apps.json")));
    }

    // Job 2: a redirect that only the CDN holds is stored, and the retry that follows shows each
    // channel once, with the tiles from under the prefix.
    @Test
    public void redirectFoundOnTheCdnSetsTheRowsUpOnce() throws Exception {
        Jobs.write(data.getRoot(), API + "channel_names.json", NAMES.getBytes());
        Jobs.write(data.getRoot(), API + "channel_apps.json", apps(app("org.example.tinyfarm", "Tiny Farm", 1, "")).getBytes());
        // Only the CDN's oem folder holds the redirect, while the settings server holds names and
        // apps of its own.
        Jobs.write(data.getRoot(), CDN + "teldelio/redirect_url.json", "{\"redirect_url\": \"http://cdn.example/redir/\"}".getBytes());
        Jobs.write(data.getRoot(), "redir/channel_names.json", NAMES.getBytes());
        Jobs.write(data.getRoot(), "redir/channel_apps.json", apps(app("org.example.skyhopper", "Sky Hopper", 1, "")).getBytes());
        TeldeLioMain main = home().get();
        // Waits until the files under the prefix were fetched and all background work has drained,
        // then the row is read.
        Jobs.waitUntil(() -> paths().contains("/redir/channel_apps.json") && pending.get() == 0);
        settle();
        List<String> rows = HomeScreenTest.rows(main);
        // Exactly one channel row follows the recent row, and it holds the tile from under the
        // prefix, not the earlier Tiny Farm.
        assertEquals(Arrays.asList("Games: Sky Hopper"), rows.subList(1, rows.size()));
    }

    // Job 2: a stored prefix whose redirect flag is off is not used; the CDN's oem folders are.
    @Test
    public void prefixWithItsFlagOffKeepsTheOemFolders() throws Exception {
        // The preferences are written directly: a prefix is stored, but the flag that allows
        // redirects is off.
        app.getSharedPreferences("MyPrefs", 0).edit().putString("REDIRECT_URL_PREFIX_PATH", "http://cdn.example/redir/")
                .putBoolean("CHECK_FOR_REDIRECT_URL", false).commit();
        Jobs.write(data.getRoot(), CDN + "teldelio/channel_names.json", NAMES.getBytes());
        Jobs.write(data.getRoot(), CDN + "teldelio/channel_apps.json", apps(app("org.example.tinyfarm", "Tiny Farm", 1, "")).getBytes());
        // The settings server has nothing here, so the row comes from the CDN's oem folder and the
        // stored prefix is ignored.
        assertEquals("Games: Tiny Farm", HomeScreenTest.rows(home().get()).get(1));
    }

    // Job 2: affiliate offers join the channel apps unless feature bit 0x2 is set.
    @Test
    public void offersAreMergedOnlyWithoutBit2() throws Exception {
        Jobs.write(data.getRoot(), API + "channel_names.json", NAMES.getBytes());
        Jobs.write(data.getRoot(), API + "channel_apps.json", apps(app("org.example.tinyfarm", "Tiny Farm", 1, "")).getBytes());
        // An offer with rank 2 in the same channel, served from the offers endpoint.
        Jobs.write(data.getRoot(), "affiliate/GetOffers", apps(app("org.example.offer", "Offer Game", 2, "")).getBytes());
        ShadowSystemProperties.override("bst.config.appsfeatures", "2");
        assertEquals("Games: Tiny Farm", HomeScreenTest.rows(home().get()).get(1));
        // With bit 0x2 set, the offers endpoint is never asked for.
        assertNull(stub.waitFor("/affiliate/GetOffers", 0));

        ShadowSystemProperties.override("bst.config.appsfeatures", "0");
        new MyPrefs_(app).channelsLastUpdate().put(-1L);
        // After clearing the bit and forcing a refresh, the offer joins the row after Tiny Farm
        // (rank 1 before rank 2), and the cached apps file then contains "affiliate".
        assertEquals("Games: Tiny Farm, Offer Game", HomeScreenTest.rows(home().get()).get(1));
        assertTrue(Utils.readCachedFile(app, "channel_apps.json").contains("affiliate"));
    }

    // Job 3: a new host version, and ten quick BACK presses, mark the cache dirty and close home.
    @Test
    public void versionChangeAndTenQuickBacksMarkCacheDirty() throws Exception {
        MyPrefs_ prefs = new MyPrefs_(app);
        // The host reports 2.0 while 1.0 is stored, so opening home marks the cache dirty (-1),
        // stores 2.0 and finishes.
        ShadowSystemProperties.override("bst.config.version", "2.0");
        Utils.setSharedPrefValue(app, "appVersion", "1.0");
        prefs.channelsLastUpdate().put(5L);
        TeldeLioMain main = home().get();
        assertEquals(-1L, (long) prefs.channelsLastUpdate().get());
        assertTrue(main.isFinishing());
        assertEquals("2.0", Utils.getSharedPrefValue(app, "appVersion"));

        prefs.channelsLastUpdate().put(5L);
        TeldeLioMain next = home().get();
        // Each round sends one full BACK press and settles; the home screen finishes on the tenth
        // press only, and that press also marks the cache dirty and shows the clearing toast.
        for (int i = 1; i <= 10; i++) {
            next.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            next.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            settle();
            assertEquals(i == 10, next.isFinishing());
        }
        assertEquals(-1L, (long) prefs.channelsLastUpdate().get());
        assertEquals(app.getString(R.string.clearing_cache), ShadowToast.getTextOfLatestToast());
    }

    // Job 4: a change of the theme (0x1) or offers (0x2) bit rebuilds the rows on resume; others don't.
    @Test
    public void featuresBroadcastRebuildsRowsOnThemeOrOffersChange() throws Exception {
        Jobs.write(data.getRoot(), API + "channel_names.json", NAMES.getBytes());
        Jobs.write(data.getRoot(), API + "channel_apps.json", apps(app("org.example.tinyfarm", "Tiny Farm", 1, "")).getBytes());
        ActivityController<TeldeLioMain_> home = home();
        TeldeLioMain main = home.get();
        // Each step is {feature bits, 1 if the row must be rebuilt}: 1 turns the theme bit on, 33
        // keeps 0x1 and 0x2 as they were so the row stays, and 35 adds 0x2.
        int[][] steps = {{1, 1}, {33, 0}, {35, 1}};
        for (int[] step : steps) {
            // The row is taken before the broadcast, so comparing view identity after the resume
            // shows whether it was rebuilt.
            View row = main.channelsContainer.getChildAt(1);
            ShadowSystemProperties.override("bst.config.appsfeatures", String.valueOf(step[0]));
            app.sendBroadcast(new Intent("com.mirino.REFRESH_APPSFEATURES"));
            settle();
            // The rebuild happens on resume, so the screen is paused and resumed after the
            // broadcast has been handled.
            home.pause().resume();
            settle();
            assertEquals(step[1] == 1, row != main.channelsContainer.getChildAt(1));
            assertEquals(2, main.channelsContainer.getChildCount());
        }
        // The theme bit is on at the end, so the top container uses the theme background colour.
        assertEquals(app.getColor(R.color.gmThemeBackground),
                ((ColorDrawable) main.findViewById(R.id.rlTopContainer).getBackground()).getColor());
    }

    // Job 5: recent launches first (hidden apps left out), filled up with installed apps; tiles
    // open search, all apps, launch through the host, and a long press removes a recent app.
    @Test
    public void recentlyPlayedRowLaunchesAndRemoves() throws Exception {
        DatabaseLoader.getDaoSession(app).getRecentlyLaunchedDao().insert(new RecentlyLaunched(null,
                "org.example.notepad", "org.example.notepad.Main", 2L, new Date(2000)));
        // The hidden app has the later date but is left out of the row; Marble Run, never
        // launched, fills the row after Note Pad.
        DatabaseLoader.getDaoSession(app).getRecentlyLaunchedDao().insert(new RecentlyLaunched(null,
                "org.example.secret", "org.example.secret.Main", 1L, new Date(3000)));
        TeldeLioMain main = home().get();
        View row = main.channelsContainer.getChildAt(0);
        assertEquals(app.getString(R.string.recently_played) + ": Note Pad, Marble Run", HomeScreenTest.rows(main).get(0));

        row.findViewById(R.id.searchAppTile).performClick();
        assertEquals(SearchActivity_.class.getName(), next().getComponent().getClassName());
        row.findViewById(R.id.allAppsTile).performClick();
        assertEquals(ChannelBean.ChannelType.INSTALLED, next().getSerializableExtra("channelType"));

        View notepad = ((ViewGroup) row.findViewById(R.id.installedAppRowLayout)).getChildAt(0).findViewById(R.id.innerContainer);
        notepad.performClick();
        // A launch goes through the host: the stub gets /runex+ followed by the package and
        // activity.
        assertNotNull(stub.waitFor("/runex+org.example.notepad/org.example.notepad.Main", 5000));

        // The long press is consumed and enters remove mode, and the next click opens the confirm
        // dialog.
        assertTrue(notepad.performLongClick());
        notepad.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remove Note Pad from recently played?", ((TextView) dialog.findViewById(R.id.txt_dialog_msg)).getText().toString());
        dialog.findViewById(R.id.btn_yes).performClick();
        settle();
        // Once removed, Note Pad moves behind Marble Run as an installed filler, and only the
        // hidden app's launch row remains in the table.
        assertEquals(app.getString(R.string.recently_played) + ": Marble Run, Note Pad", HomeScreenTest.rows(main).get(0));
        assertEquals(1, DatabaseLoader.getDaoSession(app).getRecentlyLaunchedDao().count());
    }

    // Job 6: each kind of web tile reaches its end; clicks on apps not installed are reported;
    // "more apps" opens the channel's full grid (job 7), whose tiles launch the same way.
    @Test
    public void webTileClicksReachTheirEnds() throws Exception {
        // A signed-in account is added before the tiles are clicked.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        Jobs.write(data.getRoot(), API + "channel_names.json", NAMES.getBytes());
        // Six tiles ranked 1 to 6 in one row: an offer, an affiliate, a web game with no package,
        // an installed app, an app whose apkUrl is emptied, and an app with a direct apk.
        Jobs.write(data.getRoot(), API + "channel_apps.json", apps(
                app("org.example.offer", "Offer", 1, ", \"isOffer\": true, \"campaign_url\": \"http://offers.example/c1\""),
                app("org.example.aff", "Sponsored", 2, ", \"description\": \"affiliate\""),
                app("", "Web Game", 3, ", \"webUrl\": \"games.example/play\""),
                app("org.example.marbles", "Marble Run", 4, ""),
                app("org.example.store", "Store Only", 5, "").replace("http://cdn.example/x.apk", ""),
                app("org.example.dl", "Direct", 6, "")).getBytes());
        TeldeLioMain main = home().get();
        View row = main.channelsContainer.getChildAt(1);
        ViewGroup tiles = row.findViewById(R.id.channelRowLayout);
        assertEquals(6, tiles.getChildCount());

        click(tiles, 0);
        // The offer tile posts to /offerUrl, and the body carries its campaign url.
        assertTrue(stub.waitFor("/offerUrl", 5000).body.contains("offers.example"));
        // A package whose name contains the sponsored one must not count as the sponsored app
        // being installed.
        Jobs.installApp(app, "org.example.aff.lite", "Other", 0); // its name holds the sponsored app's
        click(tiles, 1);
        assertEquals("market://details?id=org.example.aff", next().getDataString());
        click(tiles, 2);
        assertEquals("http://games.example/play", next().getDataString());
        click(tiles, 3);
        assertNotNull(stub.waitFor("/runex+org.example.marbles/org.example.marbles.Main", 5000));
        click(tiles, 4);
        assertEquals("market://details?id=org.example.store", next().getDataString());
        // With its apk url still set, the last tile opens the download screen and passes the
        // WebApp as the "app" extra.
        click(tiles, 5);
        Intent download = next();
        assertEquals(SimpleAppDownloadActivity_.class.getName(), download.getComponent().getClassName());
        assertEquals("org.example.dl", ((WebApp) download.getSerializableExtra("app")).pkg);
        settle();
        // Exactly three of the six clicks are reported to the host.
        assertEquals(3, stub.requests().stream().filter(r -> r.path.equals("/logwebappchannelclick")).count());

        row.findViewById(R.id.moreApps).performClick();
        Intent more = next();
        assertEquals(ChannelBean.ChannelType.APPS, more.getSerializableExtra("channelType"));
        assertEquals("Games", ((ChannelBean) more.getSerializableExtra("channelBean")).name);
        // The full grid is built from the intent that "more apps" sent, so it shows the same
        // channel.
        GridView grid = Robolectric.buildActivity(AllAppsFullGrid_.class, more).setup().get().mGridView;
        settle();
        assertEquals("Marble Run", title(grid, 3));
        // Position 2 is the web game, and its grid tile opens the same url as its row tile.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        assertEquals("http://games.example/play", next().getDataString());
        // The row and the grid are both alive when this event redraws the app's tile, so a handler
        // that throws would fail in @After.
        EventBus.getDefault().post(new Event.AppInstallFailedEvent("org.example.dl")); // row and grid redraw its tile
    }

    // Job 6: an offer clicked while the game manager is down is dropped (the @After finds no crash).
    @Test
    public void offerClickWithTheGameManagerDown() throws Exception {
        // Port 1 stands for a game manager that is not listening; the offer click must not throw.
        ShadowSystemProperties.override("bst.gamemanager.addr", "127.0.0.1:1");
        WebApp offer = new WebApp();
        offer.isOffer = true;
        offer.title = "Offer";
        // A WebApp with only isOffer and a title set goes straight to the static launcher.
        WebChannelAppsGrid.launchApp(app, offer, true, false);
        settle();
    }

    // Job 6: with S2P present, an app not installed waits for the latest market and the S2P setup.
    @Test
    public void notInstalledAppPassesTheS2PGate() throws Exception {
        // Builds the WebChannelAppsGrid_ instance for this application before the static launchApp
        // calls.
        WebChannelAppsGrid_.getInstance_(app);
        WebApp game = new WebApp();
        game.pkg = "org.example.dl";
        game.title = "Direct";
        game.apkUrl = "http://cdn.example/dl.apk";
        game.description = "";
        Jobs.installApp(app, "com.mirino.s2p", "S2P", 0);
        WebChannelAppsGrid.launchApp(app, game, false, false);
        // With S2P installed but no market, nothing opens.
        assertNull(shadowOf(app).getNextStartedActivity());

        Jobs.installMarket(app);
        WebChannelAppsGrid.launchApp(app, game, false, false);
        // Once a market is installed, the S2P setup opens first, carrying the package.
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals("com.mirino.START_S2PGP_SETUP", setup.getAction());
        assertEquals("org.example.dl", setup.getStringExtra("pkg"));

        // With the third argument true, the gate is passed by and the download screen opens.
        WebChannelAppsGrid.launchApp(app, game, true, false);
        assertEquals(SimpleAppDownloadActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // A failed download rebuilds the row of its app, dropping the tile's progress bar.
    @Test
    public void failedDownloadRefreshesItsRow() throws Exception {
        Jobs.write(data.getRoot(), API + "channel_names.json", NAMES.getBytes());
        Jobs.write(data.getRoot(), API + "channel_apps.json", apps(app("org.example.dl", "Direct", 1, "")).getBytes());
        TeldeLioMain main = home().get();
        Download download = new Download(null, "APP", "org.example.dl", null, null, "http://cdn.example/x.apk", 7L, "IN_PROGRESS", 0, new Date());
        EventBus.getDefault().post(new Event.DownloadProgressEvent(40, download, Downloader.TYPE.APP));
        // tiles is read once, so the assertions below show that the redraw happened inside this
        // same container.
        ViewGroup tiles = main.channelsContainer.getChildAt(1).findViewById(R.id.channelRowLayout);
        // A progress event at 40 shows the tile's progress bar.
        assertEquals(View.VISIBLE, tiles.getChildAt(0).findViewById(R.id.appProgressBar).getVisibility());
        EventBus.getDefault().post(new Event.DownloadFailedEvent(download, Downloader.TYPE.APP));
        assertEquals(View.GONE, tiles.getChildAt(0).findViewById(R.id.appProgressBar).getVisibility());
    }

    // Job 7: a right-to-left swipe opens all installed apps; a long press there enters uninstall
    // mode, and a click uninstalls the app through root `pm uninstall`.
    @Test
    public void swipeOpensAllAppsWhereAnAppIsUninstalled() throws Exception {
        Jobs.installApp(app, "org.example.oldgame", "Old Game", 0);
        File pmPackages = Jobs.pm("packages");
        pmPackages.getParentFile().mkdirs();
        // The app is listed both in the package manager and in the pm packages file, whose line
        // the root uninstall removes.
        Files.writeString(pmPackages.toPath(), "org.example.oldgame\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        TeldeLioMain main = home().get();
        // A swipe from x=900 to x=200 runs right to left.
        swipe(main, 900, 200);
        Intent all = next();
        assertEquals(ChannelBean.ChannelType.INSTALLED, all.getSerializableExtra("channelType"));

        AllAppsFullGrid grid = Robolectric.buildActivity(AllAppsFullGrid_.class, all).setup().get();
        settle();
        GridView view = grid.mGridView;
        // Four apps are installed and the hidden one is left out, so the grid shows 3, with Old
        // Game at position 2.
        assertEquals(3, view.getAdapter().getCount());
        assertEquals("Old Game", title(view, 2));
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        // Clicking position 0 launches Marble Run through the host.
        assertNotNull(stub.waitFor("/runex+org.example.marbles", 5000));

        View tile = view.getAdapter().getView(2, null, view);
        // The long press returns true, which turns on uninstall mode; the click then opens the
        // confirm dialog.
        assertTrue(view.getOnItemLongClickListener().onItemLongClick(view, tile, 2, 2));
        view.performItemClick(tile, 2, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_yes).performClick();
        TextView result = dialog.findViewById(R.id.uninstall_result);
        // Success shows in the dialog's result text, and the test also waits for background work
        // to drain before reading the packages file.
        Jobs.waitUntil(() -> app.getString(R.string.uninstall_successful).equals(result.getText().toString()) && pending.get() == 0);
        assertFalse(Files.readAllLines(pmPackages.toPath()).contains("org.example.oldgame"));
    }

    // Job 7: the installed grid, opened with its type or without, still shows an app installed
    // after it was paused and resumed.
    @Test
    public void installedGridFollowsInstallsAfterAPause() throws Exception {
        // One intent names the INSTALLED type and the other has no extras, and both must show the
        // installed apps.
        Intent[] opens = {AllAppsFullGrid_.intent(app).channelType(ChannelBean.ChannelType.INSTALLED).get(), new Intent(app, AllAppsFullGrid_.class)};
        for (int i = 0; i < opens.length; i++) {
            ActivityController<AllAppsFullGrid_> all = Robolectric.buildActivity(AllAppsFullGrid_.class, opens[i]).setup();
            // The pause and resume come before the install, so the grid must still follow install
            // events once resumed.
            all.pause().resume();
            settle();
            int shown = all.get().mGridView.getAdapter().getCount();
            Event.AppInstallEvent installed = new Event.AppInstallEvent();
            // Each round installs a different package, so each round's count grows by exactly one.
            installed.pkg = "org.example.new" + i;
            Jobs.installApp(app, installed.pkg, "New Game", 0);
            EventBus.getDefault().post(installed);
            settle();
            assertEquals(shown + 1, all.get().mGridView.getAdapter().getCount());
        }
    }

    // Job 8: the media row opens its launch scheme; "more apps" shows the channel in AllAppsFullGrid.
    // A channel of another type gets no row; a scheme that no app opens does nothing.
    @Test
    public void mediaRowOpensSchemesAndItsFullGrid() throws Exception {
        // One media channel (id 3) and one of type installed (id 4); only the media channel gets a
        // row.
        Jobs.write(data.getRoot(), API + "channel_names.json", ("[{\"id\": 3, \"key\": \"watch\", \"name\": \"Watch\", \"type\": \"media\"},"
                + " {\"id\": 4, \"key\": \"mine\", \"name\": \"Mine\", \"type\": \"installed\"}]").getBytes());
        Jobs.write(data.getRoot(), API + "channel_apps.json", apps(app("org.example.tinyfarm", "Tiny Farm", 1, "")).getBytes());
        // The media apps come from the CDN's oem folder, and their launchScheme is what a tile
        // opens.
        Jobs.write(data.getRoot(), CDN + "teldelio/media_apps.json", ("[{\"title\": \"Clips\", \"launchScheme\": \"https://video.example/clips\","
                + " \"iconUrl\": \"http://icons.example/c.png\", \"rank\": 1, \"channelIds\": [3]}]").getBytes());
        TeldeLioMain main = home().get();
        View row = main.channelsContainer.getChildAt(1);
        assertEquals("Watch: Clips", HomeScreenTest.rows(main).get(1));
        assertEquals(2, main.channelsContainer.getChildCount());
        ((ViewGroup) row.findViewById(R.id.channelRowLayout)).getChildAt(0).performClick();
        assertEquals("https://video.example/clips", next().getDataString());

        row.findViewById(R.id.moreApps).performClick();
        AllAppsFullGrid grid = Robolectric.buildActivity(AllAppsFullGrid_.class, next()).setup().get();
        settle();
        GridView view = grid.mGridView;
        assertEquals("Clips", title(view, 0));
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        assertEquals("https://video.example/clips", next().getDataString());
        // Robolectric now throws on startActivity when nothing resolves the intent; the click must
        // catch that and start nothing.
        shadowOf(app).checkActivities(true); // no browser is installed
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private ActivityController<TeldeLioMain_> home() throws Exception {
        // setup() runs through resume, and the activities started during startup are cleared, so
        // next() returns only what a test's own actions start.
        ActivityController<TeldeLioMain_> home = Robolectric.buildActivity(TeldeLioMain_.class).setup();
        shadowOf(app).clearNextStartedActivities();
        settle();
        return home;
    }

    private static String app(String pkg, String title, int rank, String more) {
        // Every app gets channel id 2 and the same icon and apk url; more is pasted in as written,
        // so it must begin with ", ", and webTileClicksReachTheirEnds removes the apk url with a
        // string replace.
        return "{\"pkgName\": \"" + pkg + "\", \"title\": \"" + title + "\", \"iconUrl\": \"http://icons.example/x.png\","
                + " \"apkUrl\": \"http://cdn.example/x.apk\", \"rank\": " + rank + ", \"channelIds\": [2]" + more + "}";
    }

    private static String apps(String... apps) {
        // Joins the entries into one JSON array.
        return "[" + String.join(", ", apps) + "]";
    }

    private List<String> paths() {
        return stub.requests().stream().map(r -> r.path).collect(java.util.stream.Collectors.toList());
    }

    private static void click(ViewGroup tiles, int i) {
        tiles.getChildAt(i).findViewById(R.id.appHolder).performClick();
    }

    private static String title(GridView view, int i) {
        return ((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.appTitle)).getText().toString();
    }

    private static void swipe(TeldeLioMain main, float from, float to) {
        long t = 1000;
        // A swipe is one down, four moves at quarter steps 10 ms apart, and one up at 50 ms, all
        // at y=300; from 900 to 200 the moves land at 725, 550, 375 and 200.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        for (int i = 1; i <= 4; i++) {
            main.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, 300, 0));
        }
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, 300, 0));
    }

    /** The next activity the app starts (some start from background threads). */
    private Intent next() throws Exception {
        Intent[] found = new Intent[1];
        // The one-slot array keeps the intent found on one poll, so the wait can go on until
        // pending drains without losing it.
        Jobs.waitUntil(() -> (found[0] != null || (found[0] = shadowOf(app).getNextStartedActivity()) != null) && pending.get() == 0);
        return found[0];
    }

    /** Waits for the background tasks and the main looper to finish. */
    private void settle() throws Exception {
        // Polls until the pending counter is back to zero.
        Jobs.waitUntil(() -> pending.get() == 0);
    }
}
