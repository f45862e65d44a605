/*
 * Robolectric tests of the uninstall screen and of the low-space check that opens it. Apps are set
 * up with Jobs.installApp; the files Jobs.pm("packages") and Jobs.pm("log") are read to see which
 * pm commands ran. SilentService.install answers the host-service bind with a list of hidden
 * packages, and its absence or failure changes what the list shows. The screen fills its list
 * asynchronously, so every check waits with Jobs.waitUntil. The disk check is run directly against
 * sizes that ShadowStatFs reports.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.mirino.aidl.ISilentService;

import stubs.SilentService;
import tv.teldelio.home.dao.RecentlyLaunched;
import tv.teldelio.home.data.InstalledApp;
import tv.teldelio.home.db.DatabaseLoader;

/** Job 13 (uninstall apps) and the low-space check of job 12 that leads to it. */
@RunWith(RobolectricTestRunner.class)
public class UninstallJobsTest {
    /**
     * The intent action that resolves to UninstallAppsActivity_.
     */
    private static final String ACTION = "tv.teldelio.action.LAUNCH_APP_UNINSTALL";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void checkedAppsAreUninstalledAsRootWithSizesAndPieChart() throws Exception {
        Jobs.installApp(app, "org.example.big", "Big Game", 50_000_000);
        Jobs.installApp(app, "org.example.small", "Small Game", 2_000_000);
        // Hidden by the host service below, so the list shows two apps and "used" sums only 50 MB
        // + 2 MB = 52 MB.
        Jobs.installApp(app, "org.example.secret", "Secret", 1_000);
        SilentService.install(app, "org.example.secret");
        // (?m) makes ^ match at each line start, so every "big" and "small" line is removed and
        // then appended once at the end.
        String others = Jobs.read(Jobs.pm("packages")).replaceAll("(?m)^org\\.example\\.(big|small)\n", "");
        Files.write(Jobs.pm("packages").toPath(), (others + "org.example.big\norg.example.small\n").getBytes());

        Intent start = new Intent(ACTION);
        assertEquals(UninstallAppsActivity_.class.getName(),
                app.getPackageManager().resolveActivity(start, 0).activityInfo.name);
        ActivityController<UninstallAppsActivity_> c = Robolectric.buildActivity(UninstallAppsActivity_.class, start).setup();
        UninstallAppsActivity_ screen = c.get();
        ListView list = (ListView) screen.findViewById(R.id.appsList);
        // The adapter is set and filled off the main flow; wait for both rows.
        Jobs.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        String bigRow = Formatter.formatFileSize(app, 50_000_000);
        // Either game may come first here, so only the title suffix is checked.
        assertTrue(text(row.findViewById(R.id.appTitle)).endsWith("Game"));
        TextView used = (TextView) screen.findViewById(R.id.usedSpace);
        assertTrue(used.getText().toString(), used.getText().toString().contains(Formatter.formatFileSize(app, 52_000_000)));
        // With nothing checked, freeSpace shows just its label.
        assertEquals(app.getString(R.string.free_space), text(screen.findViewById(R.id.freeSpace)));
        assertEquals(1, ((android.view.ViewGroup) screen.findViewById(R.id.pieChart)).getChildCount());

        // nothing checked: a toast, nothing removed
        screen.findViewById(R.id.uninstallButton).performClick();
        // Pressing uninstall with nothing checked only raises this toast.
        assertEquals(app.getString(R.string.uninstall_toast), ShadowToast.getTextOfLatestToast());

        // Row order is not fixed, so the big app's position is found through each row's holder
        // tag.
        int big = 0;
        while (!((UninstallAppsActivity.AppListHolder) list.getAdapter().getView(big, null, list).getTag()).app.getPkg()
                .equals("org.example.big")) {
            big++;
        }
        row = list.getAdapter().getView(big, null, list);
        assertEquals(bigRow, text(row.findViewById(R.id.appSize)));
        // Checking the row adds its size to the freeSpace text.
        list.performItemClick(row, big, big);
        Jobs.waitUntil(() -> text(screen.findViewById(R.id.freeSpace)).contains(bigRow));

        // the system drops the package that pm uninstalls; the chart then counts it as freed
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("org.example.big", "org.example.big.Main"));
        screen.findViewById(R.id.uninstallButton).performClick();
        // Waits until the list has lost the removed app and freeSpace still counts its size.
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 1 && text(screen.findViewById(R.id.freeSpace)).contains(bigRow));
        // Uninstall goes through pm, recorded in the log file with a trailing newline.
        assertTrue(Jobs.read(Jobs.pm("log")).contains("pm uninstall org.example.big\n"));
        assertFalse(Jobs.read(Jobs.pm("packages")).contains("org.example.big\n"));
        assertTrue(Jobs.read(Jobs.pm("packages")).contains("org.example.small\n"));
        c.pause().stop().destroy();
    }

    /**
     * Opens the screen and returns its list once exactly count rows are shown.
     */
    private ListView open(int count) throws Exception {
        ListView list = (ListView) Robolectric.buildActivity(UninstallAppsActivity_.class, new Intent(ACTION))
                .setup().get().findViewById(R.id.appsList);
        Jobs.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void appsLaunchedLongestAgoAreListedFirst() throws Exception {
        // 24L keeps the arithmetic in long: 30 days is 2,592,000,000 ms, more than an int holds.
        long day = 24L * 3600 * 1000;
        for (int days : new int[] {1, 30}) {
            String pkg = "org.example.game" + days;
            Jobs.installApp(app, pkg, "Game " + days, 0);
            // Last-launch dates of 1 and 30 days ago.
            DatabaseLoader.getDaoSession(app).getRecentlyLaunchedDao().insert(new RecentlyLaunched(null, pkg,
                    pkg + ".Main", 1L, new Date(System.currentTimeMillis() - days * day)));
        }
        // Nothing hidden, so both games are listed.
        SilentService.install(app);
        assertEquals("Game 30", ((InstalledApp) open(2).getAdapter().getItem(0)).title);
    }

    @Test
    public void appsAreListedWhenTheHostServiceFails() throws Exception {
        Jobs.installApp(app, "org.example.big", "Big Game", 0);
        // A bind whose getHiddenApps throws DeadObjectException; open(1) returns only once the one
        // app is still listed.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(SilentService.ACTION),
                new ComponentName("com.mirino.s2p", "SilentService"), new ISilentService.Stub() {
                    public List<String> getHiddenApps() throws RemoteException {
                        throw new DeadObjectException();
                    }
                });
        open(1);
    }

    /** One run of the check that Downloader starts with each download. */
    private void checkSpace() {
        // startService only records the intent; the service is then built and run by hand,
        // synchronously.
        DiskSpaceCheckerService.startService(app);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DiskSpaceCheckerService_.class, started).create().get().doWakefulWork(started);
    }

    @Test
    public void lowSpaceWarnsAndLeadsToTheUninstallScreen() throws Exception {
        // Arguments: path, block count, free blocks, available blocks; half of both volumes is
        // free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        checkSpace();
        assertNull("enough space: no warning", shadowOf(app).getNextStartedActivity());

        // Only the data volume drops to 100 free blocks out of 1,000,000.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 100, 100);
        checkSpace();
        Intent warning = shadowOf(app).getNextStartedActivity();
        assertEquals(DiskSpaceCheckerService.DiskSizeWarningDialog.class.getName(), warning.getComponent().getClassName());

        ActivityController<DiskSpaceCheckerService.DiskSizeWarningDialog> c =
                Robolectric.buildActivity(DiskSpaceCheckerService.DiskSizeWarningDialog.class, warning).setup();
        // setup() shows the dialog, so it is the latest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The uninstall screen is started from the dialog activity, through the action alone.
        assertEquals(ACTION, shadowOf(c.get()).getNextStartedActivity().getAction());
        assertTrue(c.get().isFinishing());
        assertFalse(dialog.isShowing());
    }
}
