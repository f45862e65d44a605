/*
 * Drives the download screens SimpleAppDownloadActivity_, AppDownloadActivity_ and
 * NoMarketActivity_ against apk and JSON files served from a temporary folder, with
 * stubs.Downloads shadowing the download layer. Opening a screen queues a Download row.
 * Jobs.runStartedServices then runs the services the screens started, and installs are recorded in
 * files that assertInstalled polls. Each test clears the static Downloader and EventBus instances
 * first and records every activity it builds in screens, so tearDown can take them off the bus.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;
import tv.teldelio.home.dao.Download;
import tv.teldelio.home.data.WebApp;
import tv.teldelio.home.db.DatabaseLoader;
import tv.teldelio.home.download.Downloader;

/** Jobs 10, 11, 12 (download, install) and 21: the download screen, app details, no-market prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = stubs.Downloads.class)
public class DownloadJobsTest {
    private static final String FISH = "org.example.fish";
    /**
     * Under the served root this url's path is apks/fish.apk, which is where the tests write the
     * apk; a test that writes nothing gets a 404.
     */
    private static final String FISH_URL = "http://cdn.example/apks/fish.apk";

    @Rule public TemporaryFolder data = new TemporaryFolder();
    /**
     * Built apks go in tmp, a separate folder, so they are served only once written to their path
     * in data.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built is kept here so tearDown can destroy it; a screen left alive would
     * still receive events posted by later tests.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Jobs.stub(data.getRoot());
        // Both singletons would otherwise keep state tied to an earlier test's Application and
        // screens.
        ReflectionHelpers.setStaticField(Downloader.class, "instance", null); // an earlier test's app
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // and its screens
        // Registers 1,000,000 blocks, 500,000 of them free and available, for both the data and
        // the external storage directories, so the free-space check passes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> c : screens) {
            // Pausing, stopping and destroying runs the lifecycle path on which the screens
            // unregister from the EventBus.
            c.pause().stop().destroy(); // off the EventBus
        }
    }

    /**
     * An app with a direct apk url and an empty description, which the download screen fetches
     * itself.
     */
    private static WebApp fish() {
        WebApp w = new WebApp();
        w.pkg = FISH;
        w.title = "Fish";
        w.apkUrl = FISH_URL;
        w.description = "";
        return w;
    }

    private SimpleAppDownloadActivity_ downloadScreen() {
        Intent i = SimpleAppDownloadActivity_.intent(app).app(fish()).get();
        // setup() runs create, start and resume, and the screen queues its download during that,
        // so rows() already holds an ENQUEUED row.
        ActivityController<SimpleAppDownloadActivity_> c = Robolectric.buildActivity(SimpleAppDownloadActivity_.class, i).setup();
        screens.add(c);
        return c.get();
    }

    private List<Download> rows() {
        // Reloads the table on each call, so callers see the rows as they stand now.
        return DatabaseLoader.getDaoSession(app).getDownloadDao().loadAll();
    }

    /** Waits for the stand-in pm to install apkPath (a path or its end) as pkg. */
    private void assertInstalled(String pkg, String apkPath) throws Exception {
        // The trailing newline anchors apkPath at the end of a log line, so a path suffix such as
        // "/org.example.fish.apk" matches; the package must also appear as a whole line in the
        // packages file.
        Jobs.waitUntil(() -> Jobs.read(Jobs.pm("log")).contains(apkPath + "\n")
                && Jobs.read(Jobs.pm("packages")).contains(pkg + "\n"));
    }

    @Test
    public void downloadScreenInstallsOnCompletionAndOpensTheInstalledApp() throws Exception {
        // Jobs.apk builds an apk for the package in tmp, and its bytes are served at the url the
        // screen downloads.
        Jobs.write(data.getRoot(), "apks/fish.apk", Jobs.apk(tmp.getRoot(), FISH));
        SimpleAppDownloadActivity_ screen = downloadScreen();
        assertEquals("Fish", ((TextView) screen.findViewById(R.id.downloadAppTitle)).getText().toString());
        Download d = rows().get(0);
        assertEquals("ENQUEUED", d.getStatus());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cancelButton).getVisibility());

        Jobs.runStartedServices(app); // the disk check, the status notifier, then the installer
        assertEquals("COMPLETED", d.getStatus());
        // Once the download has finished, the bar turns indeterminate while the install runs.
        assertTrue(((ProgressBar) screen.findViewById(R.id.downloadProgressBar)).isIndeterminate());
        assertInstalled(FISH, d.getDownloadedUri());

        // the system announces the package: the screen opens it
        Jobs.installApp(app, FISH, "Fish", 0);
        // Earlier starts are cleared, so the wait below can only be satisfied by the launch that
        // follows the package broadcast.
        shadowOf(app).clearNextStartedActivities();
        Jobs.deliver(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + FISH)));
        Jobs.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Opening the installed app starts its Main activity, the one installApp registers for it.
        assertEquals(FISH + ".Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelRemovesTheDownloadAndClosesTheScreen() throws Exception {
        Jobs.write(data.getRoot(), "apks/fish.apk", Jobs.apk(tmp.getRoot(), FISH));
        SimpleAppDownloadActivity_ screen = downloadScreen();
        // The apk file already exists right after the screen opens, before any service runs, so
        // cancelling must delete a real file.
        File apk = new File(Uri.parse(rows().get(0).getDownloadedUri()).getPath());
        assertTrue(apk.exists());
        screen.findViewById(R.id.cancelButton).performClick();
        // Cancel finishes the screen, deletes the row and deletes the file, all at once with no
        // service run.
        assertTrue(screen.isFinishing());
        assertTrue(rows().isEmpty());
        assertFalse(apk.exists());
    }

    @Test
    public void aRefusedDownloadFailsTheScreenAndTheNextVisitDownloadsAgain() throws Exception {
        // Nothing is written under apks/, so the download gets a 404, the row turns FAILED and the
        // screen closes with a toast.
        SimpleAppDownloadActivity_ screen = downloadScreen(); // nothing served: 404
        Jobs.runStartedServices(app);
        assertEquals("FAILED", rows().get(0).getStatus());
        assertTrue(screen.isFinishing());
        assertEquals("Download of " + FISH + " failed", ShadowToast.getTextOfLatestToast());

        downloadScreen();
        // A second visit queues a new row instead of reusing the failed one, so the table grows
        // from 1 to 2 rows.
        assertEquals(2, rows().size());
    }

    @Test
    public void anInstallThatFailsClosesTheScreen() throws Exception {
        // The bytes download fine but are no apk: the row stays COMPLETED, the pm log still
        // records the attempt, and the screen closes with the same failure toast as a refused
        // download.
        Jobs.write(data.getRoot(), "apks/fish.apk", "not an apk".getBytes());
        SimpleAppDownloadActivity_ screen = downloadScreen();
        Jobs.runStartedServices(app);
        Jobs.waitUntil(screen::isFinishing);
        assertEquals("COMPLETED", rows().get(0).getStatus());
        assertTrue(Jobs.read(Jobs.pm("log")).contains(rows().get(0).getDownloadedUri()));
        assertEquals("Download of " + FISH + " failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsScreenShowsTheAppInfoDownloadsAndInstallsIt() throws Exception {
        Jobs.write(data.getRoot(), "apks/fish.apk", Jobs.apk(tmp.getRoot(), FISH));
        // The app info is served as JSON: desc_short becomes the description and developerName
        // gets a "by: " prefix, and the two ss_urls entries, split on ";", give the gallery its 2
        // items.
        Jobs.write(data.getRoot(), "op/appinfo", ("{\"success\":true,\"json\":{\"app_name\":\"Fishing Pro\",\"pkg_name\":\""
                + FISH + "\",\"desc_short\":\"Catch fish\",\"developerName\":\"Example Games\","
                + "\"ss_urls\":\"http://icons.example/s1=h300;http://icons.example/s2=h300\"}}").getBytes());
        // Destroying the loader makes the details screen set up the ImageLoader itself, as it must
        // when no other screen did so first.
        ImageLoader.getInstance().destroy(); // opened on its own: no screen set the loader up
        ActivityController<AppDownloadActivity_> c = Robolectric.buildActivity(AppDownloadActivity_.class,
                AppDownloadActivity_.intent(app).app(fish()).get()).setup();
        screens.add(c);
        AppDownloadActivity_ details = c.get();
        TextView description = (TextView) details.findViewById(R.id.appDescrption);
        // The description arrives from a background fetch, so the test waits for it before
        // checking the other fields.
        Jobs.waitUntil(() -> description.getText().toString().equals("Catch fish"));
        assertEquals("Fishing Pro", ((TextView) details.findViewById(R.id.downloadAppTitle)).getText().toString());
        assertEquals("by: Example Games", ((TextView) details.findViewById(R.id.downloadAppDeveloper)).getText().toString());
        assertEquals(2, ((Gallery) details.findViewById(R.id.appScreenShotsGallery)).getAdapter().getCount());

        // its AppDownloadService downloads the apk itself and installs it
        Intent direct = shadowOf(app).peekNextStartedService();
        // peekNextStartedService leaves the intent queued, so runStartedServices below still runs
        // AppDownloadService.
        assertEquals(AppDownloadService.class.getName(), direct.getComponent().getClassName());
        Jobs.runStartedServices(app);
        // Only the file name is checked, because this service saves the apk in its own cache
        // folder and not at a Download row's uri.
        assertInstalled(FISH, "/" + FISH + ".apk"); // in its cache folder
    }

    @Test
    public void noMarketPromptDownloadsAndInstallsTheMarketConnector() throws Exception {
        // Served at the url the prompt downloads, an apk whose package is mpi.v23.
        Jobs.write(data.getRoot(), "kkamiapkurl", Jobs.apk(tmp.getRoot(), "mpi.v23"));
        ActivityController<NoMarketActivity_> c = Robolectric.buildActivity(NoMarketActivity_.class).setup();
        screens.add(c);
        // The no-market prompt is the latest dialog the screen showed; its positive button accepts
        // the download.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, after which the activity is finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());

        // The queued download is found by package and url, and its uri is where the installer must
        // pick the apk up.
        Download d = Downloader.getInstance(app).getAppDownloadState("mpi.v23", "https://channels.apkhost.example/kkamiapkurl");
        assertNotNull(d);
        Jobs.runStartedServices(app);
        assertInstalled("mpi.v23", d.getDownloadedUri());
    }
}
