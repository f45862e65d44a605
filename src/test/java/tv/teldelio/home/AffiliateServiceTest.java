/*
 * Runs the AffiliateHandlerHTML service under Robolectric. Before each test, a channel app list is
 * written into the app cache and a StubServer is started on a temporary folder. Each test starts
 * the service with an app package and an optional referrer-only flag, then checks the activity it
 * started or the broadcasts it sent. Some results come from background threads, so the tests poll
 * for them, and poll the stub for the tracking and close-tab requests the service makes.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.StubServer;
import tv.teldelio.home.utils.AffiliateHandlerHTML;
import tv.teldelio.home.utils.Utils;

/** Jobs 24 (the affiliate service) and 27 (the account-add callback it hands on to). */
@RunWith(RobolectricTestRunner.class)
public class AffiliateServiceTest {
    /**
     * Each test gets its own folder, and the StubServer serves the files written into it, so one
     * test's responses never reach another.
     */
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;

    @Before
    public void channels() throws Exception {
        // The server starts before the cache is written, and it starts again for every test, so
        // each test's request list holds only its own requests.
        stub = StubServer.start(data.getRoot());
        // Three cases the service tells apart by their fields: an offer whose apkUrl is a tracking
        // url, an affiliate whose market url already carries a referrer, and an app with a plain
        // apk url and an empty description.
        Utils.writeFileToCache(app, "channel_apps.json", "["
                + app("org.example.offer", "http://offers-cloud.example/track/o1", "affiliate") + ","
                + app("org.example.ref", "market://details?id=org.example.ref&referrer=utm_source%3Dhome", "affiliate") + ","
                + app("org.example.cdn", "http://cdn.example/cdn.apk", "") + "]");
    }

    private static String app(String pkg, String apkUrl, String description) {
        // The JSON is built by plain concatenation with no escaping, so the arguments must not
        // contain quotes or backslashes; every entry gets rank 1 and channel id 1.
        return "{\"pkgName\":\"" + pkg + "\",\"title\":\"T\",\"iconUrl\":\"\",\"apkUrl\":\"" + apkUrl
                + "\",\"rank\":1,\"description\":\"" + description + "\",\"channelIds\":[1]}";
    }

    private void signIn() {
        // Adding a com.google account makes the service skip its sign-in branch, which
        // withoutAccountSignInClosesItsTabThenOpensPlay exercises on its own.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
    }

    /** What the service opened at once (offers open Play later, off the main thread). */
    private Intent start(String appPkg, String referrerOnly) {
        // referrer_only is passed as a String extra, either "true" or null, never as a boolean.
        Intent intent = new Intent(app, AffiliateHandlerHTML.class).putExtra("app_pkg", appPkg).putExtra("referrer_only", referrerOnly);
        // The service is created and handed one start command (startId 1) on the test thread, so
        // anything it launches synchronously is recorded before the next line runs.
        Robolectric.buildService(AffiliateHandlerHTML.class, intent).create().startCommand(0, 1);
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started synchronously.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void anOfferFollowsItsTrackingUrlThenOpensPlay() throws Exception {
        signIn();
        Jobs.write(data.getRoot(), "track/o1.redirect", "https://play.google.com/store/apps/details?id=org.example.offer&referrer=utm_source%3Doffer".getBytes());
        Intent play = start("org.example.offer", null); // opened once the tracking url answers, maybe already
        // This checks that the tracking url was requested at all; it allows up to 5 s.
        assertNotNull(stub.waitFor("/track/o1", 5000));
        // Polls up to 100 times, 50 ms apart (about 5 s); the sleep runs in the update clause, so
        // it happens only after a failed check, and a null left at the end fails on the next line.
        for (int i = 0; i < 100 && play == null; i++, Thread.sleep(50)) play = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=org.example.offer&referrer=utm_source%3Doffer", play.getDataString());

        // Referrer-only mode starts no activity; it sends the referrer the offer's tracking url
        // gave, decoded from utm_source%3Doffer to utm_source=offer.
        assertNull(start("org.example.offer", "true")); // installed: the same referrer as the install referrer
        Intent referrer = null;
        for (int i = 0; i < 100 && referrer == null; i++, Thread.sleep(50)) {
            // The broadcast list keeps every broadcast the app sent, so the one aimed at the
            // offer's package is picked out by its package.
            referrer = shadowOf(app).getBroadcastIntents().stream().filter(b -> "org.example.offer".equals(b.getPackage())).findFirst().orElse(null);
        }
        assertEquals("com.android.vending.INSTALL_REFERRER", referrer.getAction());
        assertEquals("utm_source=offer", referrer.getStringExtra("referrer"));
    }

    @Test
    public void searchOtherAppsAndCdnAppsWithoutS2P() throws Exception {
        signIn();
        // Only the text between the first and second "::" is used: "racing games::x" becomes
        // q=racing%20games, and the trailing "::x" is dropped.
        Intent search = start("search::racing games::x", null);
        assertEquals("market://search?q=racing%20games", search.getDataString());
        assertEquals("com.android.vending", search.getPackage());
        // An empty search term still opens the search page, with an empty query.
        assertEquals("market://search?q=", start("search::", null).getDataString());
        // A package that is not in the channel list opens its plain market details page.
        assertEquals("market://details?id=org.example.other", start("org.example.other", null).getDataString());
        // A CDN app is left to the page that asked (it downloads the apk itself).
        assertNull(start("org.example.cdn", null));
        // Not restarted with a null intent once the system kills it.
        Intent other = new Intent().putExtra("app_pkg", "org.example.other");
        // onStartCommand is called directly, with an intent that names no component, on a created
        // service; START_NOT_STICKY is the return being checked.
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(AffiliateHandlerHTML.class).create().get().onStartCommand(other, 0, 1));
    }

    @Test
    public void referrerOnlyHandsTheOffersReferrerToTheInstalledApp() throws Exception {
        // No account is signed in here, and referrer-only still works: the referrer is read from
        // the market apkUrl and decoded to utm_source=home.
        assertNull(start("org.example.ref", "true"));
        Intent referrer = null;
        // Polls for 60 rounds of 50 ms (about 3 s); the inner loop rescans the whole list each
        // time and keeps the last INSTALL_REFERRER it finds.
        for (int i = 0; i < 60 && referrer == null; i++, Thread.sleep(50)) {
            for (Intent b : shadowOf(app).getBroadcastIntents()) {
                if ("com.android.vending.INSTALL_REFERRER".equals(b.getAction())) referrer = b;
            }
        }
        assertEquals("org.example.ref", referrer.getPackage());
        assertEquals("utm_source=home", referrer.getStringExtra("referrer"));
        // No referrer for an app that is not an offer.
        assertNull(start("org.example.cdn", "true"));
        // The wait gives any background work time to start something; after it, no activity has
        // been started and there is still exactly one broadcast with a package, the one for
        // org.example.ref.
        Thread.sleep(200);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(b -> b.getPackage() != null).count());
    }

    @Test
    public void withS2PUnmappedTheSetupRunsFirstTaggedForOffers() throws Exception {
        // Installing both the S2P package and the market package routes every start through the
        // setup activity first, even with no account signed in.
        Jobs.installApp(app, "com.mirino.s2p", "S2P", 0);
        Jobs.installApp(app, "com.android.vending", "Play", 0);
        Intent setup = start("org.example.offer", null);
        assertEquals("com.mirino.START_S2PGP_SETUP", setup.getAction());
        assertEquals("affiliate", setup.getStringExtra("title"));
        // The title extra is "affiliate" only for the offer; other apps get an empty title, and
        // the pkg extra carries app_pkg unchanged, "search::" prefix included.
        assertEquals("", start("org.example.other", null).getStringExtra("title"));
        assertEquals("search::racing", start("search::racing", null).getStringExtra("pkg"));
    }

    @Test
    public void withoutAccountSignInClosesItsTabThenOpensPlay() throws Exception {
        // Points the game-manager address at the stub, so the /closetab request lands there.
        ShadowSystemProperties.override("bst.gamemanager.addr", "127.0.0.1:" + stub.httpPort());
        // The authenticator is registered but no account is added, so the service takes the
        // sign-in branch.
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
        // The static instance is cleared, so the activity the service starts first is
        // TeldeLioMain_.
        TeldeLioMain.mTeldelioMainInstance = null; // no home screen left by an earlier test
        assertEquals(TeldeLioMain_.class.getName(), start("org.example.other", null).getComponent().getClassName());
        // Idling runs the tasks the service posted to the main looper, one of which sends
        // /closetab naming the sign-in package.
        shadowOf(Looper.getMainLooper()).idle();
        StubServer.Request close = stub.waitFor("/closetab", 5000);
        assertEquals("package=com.google.android.gsf.login", close.body);
        // Play has not opened yet: it opens only after the looper clock is moved ahead by 3 s on
        // the next line.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=org.example.other", play.getDataString());
        List<StubServer.Request> got = stub.requests();
        // The close-tab call is the only request the stub receives in this path.
        assertEquals(1, got.size());
    }
}
