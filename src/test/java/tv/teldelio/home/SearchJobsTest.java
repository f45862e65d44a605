/*
 * Checks the search screen, which filters installed apps and cached channel web apps as text is
 * typed, can run a store query on Enter, and has buttons that open store searches. The setup
 * points the app at the stub, marks one package as hidden with SilentService, removes cached top
 * apps and store lists so each test loads them again, and caches two channel web apps. type keeps
 * setting the same text until the background load has filled the grid with the expected number of
 * rows, and click builds a row view and clicks it by position. Clicking a result launches an
 * installed app through the stub or starts the download screen for a web app, with search and
 * click events reported to the stub.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.SilentService;
import stubs.StubServer;
import tv.teldelio.home.data.SearchApp;
import tv.teldelio.home.data.WebApp;
import tv.teldelio.home.utils.Utils;

/** Job 9: the search screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * Path under the stub's data folder of the store list that the screen fetches.
     */
    private static final String STORES = "public/appsettings/Dynamic-Json/app_player/china/app_stores.minify.json";

    @Rule public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = Jobs.stub(data.getRoot());
        // chesshidden is installed below yet does not appear in the results, which is the effect
        // of this call.
        SilentService.install(app, "org.example.chesshidden");
        for (String f : new String[] {"top_apps.json", "app_store_list.json"}) {
            // Removing these cached files makes the screen load them afresh in each test.
            new File(Utils.getCacheFolder(app), f).delete();
        }
        // The channel list is written straight to the cache, so search finds these two web apps
        // without a fetch.
        Utils.writeFileToCache(app, "channel_apps.json", "[" + webApp("org.example.chessmaster", "Chess Master")
                + "," + webApp("org.example.racer", "Racer") + "]");
    }

    private static String webApp(String pkg, String title) {
        return "{\"pkgName\":\"" + pkg + "\",\"title\":\"" + title + "\",\"iconUrl\":\"\",\"rank\":1,"
                + "\"apkUrl\":\"http://cdn.example/" + pkg + ".apk\",\"channelIds\":[1]}";
    }

    private SearchActivity_ start() {
        ActivityController<SearchActivity_> c = Robolectric.buildActivity(SearchActivity_.class).setup();
        return c.get();
    }

    /** Types text (again, until the background load has come in) until the grid holds count rows. */
    private GridView type(SearchActivity_ search, String text, int count) throws Exception {
        GridView grid = (GridView) search.findViewById(R.id.searchResultGrid);
        Jobs.waitUntil(() -> {
            ((EditText) search.findViewById(R.id.searchBox)).setText(text);
            // Setting the text again reruns the filter on data that may have loaded since the last
            // try; waitUntil repeats this until the count matches.
            return grid.getAdapter() != null && grid.getAdapter().getCount() == count;
        });
        return grid;
    }

    private static String title(GridView grid, int i) {
        return ((SearchApp) grid.getAdapter().getItem(i)).title;
    }

    private static void click(GridView grid, int i) {
        View row = grid.getAdapter().getView(i, null, grid);
        // The built row view is passed with position and id i, as a real click would.
        grid.performItemClick(row, i, i);
    }

    @Test
    public void typingFiltersAppsAndAResultClickLaunchesOrDownloads() throws Exception {
        Jobs.installApp(app, "org.example.chess", "Chess Club", 0);
        Jobs.installApp(app, "org.example.chesshidden", "Chess Hidden", 0);
        SearchActivity_ search = start();

        // "che" matches Chess Club (installed) and Chess Master (web app) but not Chess Hidden or
        // Racer, three candidates giving two rows with the installed app first.
        GridView grid = type(search, "che", 2);
        assertEquals("Chess Club", title(grid, 0));
        assertEquals("Chess Master", title(grid, 1));

        click(grid, 0);
        // Launching an installed app becomes a /runex+ request naming the package and its
        // activity.
        assertNotNull(stub.waitFor("/runex+org.example.chess/org.example.chess.Main", 5000));
        // The typed keyword and the click are reported in separate requests.
        Jobs.waitForRequest(stub, "/logappsearch", "keyword=che");
        Jobs.waitForRequest(stub, "/PostHttpUrl", "action=app_click");

        click(grid, 1);
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(SimpleAppDownloadActivity_.class.getName(), download.getComponent().getClassName());
        // A web app result opens the download screen with the WebApp passed as the app extra.
        assertEquals("org.example.chessmaster", ((WebApp) download.getSerializableExtra("app")).pkg);

        // no search results: an empty grid and no shadow line
        type(search, "zzz", 0);
        // An empty result hides the shadow line under the grid.
        assertEquals(View.GONE, search.findViewById(R.id.shadow_line).getVisibility());
    }

    @Test
    public void storeButtonsSearchTheirMarketUnlessS2PHoldsPlayBack() throws Exception {
        SearchActivity_ search = start();
        type(search, "racer", 1);
        search.findViewById(R.id.searchPlay).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        // The store button searches the store app's package for the current text.
        assertEquals("market://search?q=racer", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
        Jobs.waitForRequest(stub, "/PostHttpUrl", "action=app_store");

        search.findViewById(R.id.searchThreeSixty).performClick();
        // The second store button targets a different store's package.
        assertEquals("com.qihoo.gameunion", shadowOf(app).getNextStartedActivity().getPackage());

        // S2P present but no recent Play: the Play button opens nothing
        Jobs.installApp(app, "com.mirino.s2p", "S2P", 0);
        search.findViewById(R.id.searchPlay).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void enterSearchesTheStoreWhoseListIsCachedForADay() throws Exception {
        // Three enabled stores are served for the store list path.
        Jobs.write(data.getRoot(), STORES, ("[{\"store_name\":\"Baidu\",\"store_pkg\":\"com.baidu.appsearch\",\"ranking\":\"1\",\"enabled\":\"true\"},"
                + "{\"store_name\":\"360\",\"store_pkg\":\"com.qihoo.gameunion\",\"ranking\":\"2\",\"enabled\":\"true\"},"
                + "{\"store_name\":\"Other\",\"store_pkg\":\"org.example.store\",\"ranking\":\"3\",\"enabled\":\"true\"}]")
                .getBytes(StandardCharsets.UTF_8));
        // The query response holds both Fishing and Kart Rush.
        Jobs.write(data.getRoot(), "MGameQuery/query.do", ("{\"datas\":[{\"apkUrl\":\"http://cdn.example/fish.apk\","
                + "\"bigIconUrl\":\"\",\"name\":\"Fishing\",\"packageName\":\"org.example.fish\",\"desc\":\"d\",\"iconUrl\":\"\"},"
                + "{\"apkUrl\":\"http://cdn.example/kart.apk\",\"bigIconUrl\":\"\",\"name\":\"Kart Rush\",\"packageName\":\"org.example.kart\","
                + "\"desc\":\"d\",\"iconUrl\":\"\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        ActivityController<SearchActivity_> c = Robolectric.buildActivity(SearchActivity_.class).setup();
        SearchActivity_ search = c.get();
        View button = search.findViewById(R.id.searchButton);
        // The search button appears only once the store list has loaded.
        Jobs.waitUntil(() -> button.getVisibility() == View.VISIBLE);

        // No local app matches "fish", so the grid is first empty.
        GridView grid = type(search, "fish", 0);
        // Enter asks the store for the typed word, and only the matching entry of the served
        // response reaches the grid.
        search.findViewById(R.id.searchBox).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Jobs.waitUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Fishing", title(grid, 0));
        // The store query carries the typed word.
        Jobs.waitForRequest(stub, "/MGameQuery/query.do", "fish");
        click(grid, 0);
        assertEquals("org.example.fish",
                ((WebApp) shadowOf(app).getNextStartedActivity().getSerializableExtra("app")).pkg);

        type(search, "kart", 0); // another word, another result
        search.findViewById(R.id.searchBox).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The same response now yields one row, Kart Rush, for the new word.
        Jobs.waitUntil(() -> grid.getAdapter().getCount() == 1 && title(grid, 0).equals("Kart Rush"));

        // within 24 h the next visit reads the cached list
        c.pause().resume();
        Jobs.waitUntil(() -> button.getVisibility() == View.VISIBLE);
        // One fetch of the store list over both visits shows the resumed screen used the cached
        // copy.
        assertEquals(1, stub.requests().stream().filter(r -> r.path.endsWith("app_stores.minify.json")).count());
    }
}
