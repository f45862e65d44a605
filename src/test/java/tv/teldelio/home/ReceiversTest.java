/*
 * Checks a set of broadcast receivers and components. The broadcast helper sends an intent and
 * idles the main looper so matching receivers run before it returns. The tests cover the kill-self
 * action, AppClickReceiver storing a recent launch only for an installed app other than this one,
 * a parked offer opened once and then cleared, and components that must only resolve, start and
 * log.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import tv.teldelio.home.dao.RecentlyLaunched;
import tv.teldelio.home.data.WebApp;
import tv.teldelio.home.db.DatabaseLoader;

/** Jobs 19 (KillSelf, AppClickReceiver) and 28 (the empty-by-design components). */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent click(String pkg, boolean offer) {
        // The explicit class name reaches AppClickReceiver without a matching action; pkg names
        // the app and offer selects the parked-offer path.
        return new Intent().setClassName(app, AppClickReceiver.class.getName()).putExtra("pkg", pkg).putExtra("offer", offer);
    }

    @Test
    public void killSelfBroadcastKillsTheOwnProcess() {
        // Robolectric's ShadowProcess records the kill instead of ending the JVM.
        broadcast(new Intent("tv.teldelio.action.KILL_SELF"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void appClickRecordsALaunchOfAnInstalledAppOnly() throws Exception {
        Jobs.installApp(app, "org.example.game", "Game", 0);

        // The app's own package is one of the two clicks expected to store nothing.
        broadcast(click(app.getPackageName(), false));
        broadcast(click("org.example.missing", false));
        broadcast(click("org.example.game", false));

        List<RecentlyLaunched> rows = null;
        // Polls up to 100 times, 50 ms apart, until a row appears, since the launch may be stored
        // after the broadcast returns.
        for (int i = 0; i < 100 && (rows == null || rows.isEmpty()); i++, Thread.sleep(50)) {
            rows = DatabaseLoader.getDaoSession(app).getRecentlyLaunchedDao().loadAll();
        }
        // Exactly one row shows that the own-package and the not-installed clicks stored nothing.
        assertEquals(1, rows.size());
        assertEquals("org.example.game", rows.get(0).getPkgName());
        assertEquals("org.example.game.Main", rows.get(0).getActivityName());
    }

    @Test
    public void aParkedOfferOpensPlayWithItsReferrerOnce() throws Exception {
        WebApp offer = new WebApp();
        offer.pkg = "org.example.offer";
        offer.apkUrl = "market://details?id=org.example.offer&referrer=utm_source%3Dhome";
        // The offer is parked in a static field, which the receiver reads and then sets to null.
        WebChannelAppsGrid.mOfferWebApp = offer;

        // An offer click carries no package; the parked offer supplies it.
        broadcast(click(null, true));
        assertNull(WebChannelAppsGrid.mOfferWebApp);
        Intent play = null;
        // The store activity may start after the broadcast returns, so this polls up to 100 times,
        // 50 ms apart.
        for (int i = 0; i < 100 && play == null; i++, Thread.sleep(50)) play = shadowOf(app).getNextStartedActivity();
        // The apkUrl is opened unchanged, referrer included.
        assertEquals("market://details?id=org.example.offer&referrer=utm_source%3Dhome", play.getDataString());

        broadcast(click(null, true));
        // With the field cleared, a second offer click starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyByDesignComponentsAreRegisteredAndStart() {
        for (Class<? extends Activity> c : List.of(FullScreenPhotoViewer.class, tv.teldelio.home.cdd.ToggleWeightWatcher.class,
                tv.teldelio.home.cdd.WallpaperChooser.class, tv.teldelio.home.cdd.WallpaperCropActivity.class)) {
            Intent intent = new Intent().setClassName(app, c.getName());
            // A non-empty query shows the activity is declared in the manifest; the class name is
            // the failure message.
            assertFalse(c.getName(), app.getPackageManager().queryIntentActivities(intent, 0).isEmpty());
            assertFalse(Robolectric.buildActivity(c, intent).setup().get().isFinishing());
        }
        for (String r : List.of("cdd.CDDImplementations$PackageChangedReceiver", "cdd.CDDImplementations$UserInitializeReceiver",
                "cdd.CDDImplementations$InstallShortcutReceiver", "cdd.CDDImplementations$UninstallShortcutReceiver", "cdd.PreloadReceiver")) {
            // Each receiver is reached by its full class name under tv.teldelio.home.
            broadcast(new Intent().setClassName(app, "tv.teldelio.home." + r));
        }
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only messages under these two tags are kept, joined by '|' in log order.
            if (item.tag.equals("blue.home") || item.tag.equals("blue")) logged.append(item.msg).append('|');
        }
        // The messages come in the order of the broadcasts above, with the preload receiver last.
        assertEquals("PackageChanged...|UserInit...|InstallShortcut...|UninstallShortcut...|workspace pre populated|",
                logged.toString());
    }
}
