/*
 * Checks the popular apps dialog, which loads a ranked package list and per-app details from the
 * stub server, leaves out installed packages and opens the store when a tile is clicked. The setup
 * points the app at the stub and makes AsyncTasks run inline, so open can build a host activity,
 * call initialize and idle the main looper to get a filled dialog. A click opens nothing without a
 * store app, the store's details page once one is installed, and the S2P setup once S2P is
 * installed too. Without a served list the dialog is never shown.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StubServer;
import tv.teldelio.home.data.AppDetails;
import tv.teldelio.home.utils.Utils;

/** Job 23: the popular apps dialog. */
@RunWith(RobolectricTestRunner.class)
public class PopularAppsDialogTest {
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = Jobs.stub(data.getRoot());
        // Every AsyncTask body runs inline, so initialize's fetch is done before open returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the fetch runs at once
    }

    private PopularAppsDialog open() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PopularAppsDialog dialog = new PopularAppsDialog(home);
        dialog.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void popularAppsNotInstalledOpenPlayOrS2PSetup() throws Exception {
        Jobs.write(data.getRoot(), "getpopularapps",
                ("[{\"pkgName\":\"org.example.chess\",\"rank\":9},{\"pkgName\":\"org.example.fish\",\"rank\":5},"
                + "{\"pkgName\":\"org.example.kart\",\"rank\":2}]").getBytes());
        Jobs.write(data.getRoot(), "op/appinfo/org.example.fish", ("{\"success\":true,\"json\":{\"app_name\":\"Fishing Pro\","
                + "\"pkg_name\":\"org.example.fish\",\"desc_short\":\"Catch fish\"}}").getBytes());
        Jobs.write(data.getRoot(), "op/appinfo/org.example.kart", ("{\"success\":true,\"json\":{\"app_name\":\"Kart Rush\","
                + "\"pkg_name\":\"org.example.kart\",\"desc_short\":\"Race karts\"}}").getBytes());
        // Chess is installed, so of the three served packages only fish and kart reach the grid.
        Jobs.installApp(app, "org.example.chess", "Chess", 0);
        PopularAppsDialog dialog = open();
        assertTrue(dialog.isShowing());
        GridView grid = (GridView) dialog.findViewById(R.id.popular_apps_gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // The remaining packages keep the served order: fish (rank 5) before kart (rank 2).
        assertEquals("org.example.fish", ((AppDetails) grid.getAdapter().getItem(0)).pkg);
        String[] titles = {"Fishing Pro", "Kart Rush"}; // each tile shows its own app's title
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.appTitle)).getText().toString());
        }
        // The first details request is for the first tile's package.
        assertTrue(stub.waitFor("/op/appinfo", 0).query.endsWith("id=org.example.fish"));

        // Row 0 is the fish tile; the view argument is null because the click is handled by
        // position.
        grid.performItemClick(null, 0, 0); // no recent Play: nothing opens
        assertNull(shadowOf(app).getNextStartedActivity());

        Jobs.installMarket(app);
        grid.performItemClick(null, 0, 0);
        Intent play = shadowOf(app).getNextStartedActivity();
        // The page is the details URL built from the package id, sent to the store's package.
        assertEquals("https://play.google.com/store/apps/details?id=org.example.fish", play.getDataString());
        assertEquals("com.android.vending", play.getPackage());
        // The click stats request may arrive later, so it is waited for up to five seconds.
        assertNotNull(stub.waitFor("/stats/popularappclickstats", 5000));

        Jobs.installApp(app, "com.mirino.s2p", "S2P", 0); // S2P without a signed-in store: its setup
        // Now the same click starts the S2P setup action with the package as the pkg extra, not
        // the store.
        grid.performItemClick(null, 0, 0);
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals("com.mirino.START_S2PGP_SETUP", setup.getAction());
        assertEquals("org.example.fish", setup.getStringExtra("pkg"));

        ((CheckBox) dialog.findViewById(R.id.dontshow_checkBox)).setChecked(true);
        // Ticking the checkbox stores the choice that Utils.DontShowPopularDialog reads back.
        assertTrue(Utils.DontShowPopularDialog(app));
    }

    @Test
    public void withoutAPopularListTheDialogStaysHidden() {
        // No getpopularapps file is written here, so the stub has no list to serve.
        PopularAppsDialog dialog = open(); // the server has no list
        assertFalse(dialog.isShowing());
    }
}
