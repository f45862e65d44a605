/*
 * Robolectric tests of the update check: the stub serves an updates.json written per test, and the
 * check runs through UpdatesChecker_.doWakefulWork. Downloads the check enqueues are marked
 * finished by completeDownload. A later run then announces a system update by broadcast and hands
 * the app file to ApkInstallService. Downloader's static instance is cleared before each test,
 * because each test has a new application. The tests cover the six-hour alarm, the version
 * comparison, a single announcement across a restart, and fetching a lost file again.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.SilentService;
import stubs.StubServer;
import tv.teldelio.home.dao.Download;
import tv.teldelio.home.db.DatabaseLoader;
import tv.teldelio.home.download.Downloader;

/** Job 14: the update check scheduled by the home screen (UpdateCheckerReceiver -> UpdatesChecker_). */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * URLs put into the served JSON; downloads are later looked up by them.
     */
    static final String SYSTEM_URL = "http://cdn.appplayer.example/updates/system.zip";
    static final String APK_URL = "http://cdn.appplayer.example/updates/game.apk";
    static final String PKG = "org.example.game";

    @Rule public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // Downloader keeps the first context it is given: each test has a new application.
        Field instance = Downloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object is null.
        instance.set(null, null);
        stub = StubServer.start(data.getRoot());
    }

    private void serveUpdates(boolean system, int appVersion) throws Exception {
        // The path the check requests, as the waitFor in the first test shows.
        File dir = new File(data.getRoot(), "public/appsettings/Dynamic-Json/app_player/bluestacks");
        dir.mkdirs();
        // One system entry (available flag and URL) and one app entry offering version appVersion.
        Files.write(new File(dir, "updates.json").toPath(), ("{\"system\":{\"available\":" + system + ",\"url\":\"" + SYSTEM_URL
                + "\"},\"apps\":{\"available\":true,\"data\":[{\"pkg\":\"" + PKG + "\",\"url\":\"" + APK_URL
                + "\",\"name\":\"Game\",\"icon\":\"\",\"version\":" + appVersion + "}]}}").getBytes());
    }

    /** Fires the scheduled alarm and runs the check it starts. */
    private void fireUpdateAlarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires the alarm scheduled by the home screen; idling then runs its receiver, which
        // starts UpdatesChecker_.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        runCheck(nextStarted(UpdatesChecker_.class));
    }

    private void runCheck(Intent intent) {
        Robolectric.buildService(UpdatesChecker_.class, intent).create().get().doWakefulWork(intent);
    }

    /**
     * Pops started services until one of the given class appears; intents skipped on the way are
     * lost, and an empty queue fails.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError(service + " not started");
    }

    private Download completeDownload(Download d) throws Exception {
        // As DownloadStatusNotifier records a finished download: the file and its local path.
        File file = new File(Uri.parse(d.getDownloadedUri()).getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "data".getBytes());
        // The row then holds a plain path instead of a URI, and COMPLETED.
        d.setDownloadedUri(file.getPath());
        d.setStatus(Downloader.DOWNLOAD_STATUS.COMPLETED.toString());
        DatabaseLoader.getDaoSession(app).getDownloadDao().update(d);
        return d;
    }

    @Test
    public void homeSchedulesCheckThatDownloadsAnnouncesAndInstallsUpdates() throws Exception {
        serveUpdates(true, 2);
        SilentService.install(app);
        // create() alone schedules the check.
        Robolectric.buildActivity(TeldeLioMain_.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // An interval of 6 h, which is 21,600,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(6), alarm.interval);

        fireUpdateAlarm();
        // A 0 ms wait only looks at requests already recorded, so the fetch must have happened
        // during the synchronous run.
        assertNotNull(stub.waitFor("/public/appsettings/Dynamic-Json/app_player/bluestacks/updates.json", 0));
        Downloader downloader = Downloader.getInstance(app);
        Download update = completeDownload(downloader.checkUpdateDownloadStatus(SYSTEM_URL));
        Download apk = completeDownload(downloader.getAppDownloadState(PKG, APK_URL));

        // The second run finds both downloads complete.
        fireUpdateAlarm();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "tv.teldelio.UPDATE_DOWNLOADED".equals(i.getAction())));
        // Expects a file at the downloaded path cut before its last '_'.
        assertTrue(new File(update.getDownloadedUri().substring(0, update.getDownloadedUri().lastIndexOf('_'))).exists());
        Intent install = nextStarted(ApkInstallService.class);
        assertEquals(apk.getDownloadedUri(), install.getStringExtra(ApkInstallService.EXTRA_FILE_PATH));
        assertEquals(PKG, install.getStringExtra(ApkInstallService.EXTRA_PKG_NAME));
    }

    @Test
    public void onlyAppsOlderThanTheOfferAreUpdated() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = PKG;
        // The installed version is 3.
        installed.versionCode = 3;
        shadowOf(app.getPackageManager()).installPackage(installed);
        Intent check = new Intent(app, UpdatesChecker_.class);

        // An offer equal to the installed version starts no download.
        serveUpdates(false, 3);
        runCheck(check);
        assertNull(Downloader.getInstance(app).getAppDownloadState(PKG, APK_URL));

        // The offer is now 4, more than 3, so the app is downloaded.
        serveUpdates(false, 4);
        runCheck(check);
        assertNotNull(Downloader.getInstance(app).getAppDownloadState(PKG, APK_URL));
    }

    @Test
    public void announcedUpdateStaysDoneAfterRestartAndAMissingFileIsFetchedAgain() throws Exception {
        serveUpdates(true, 2);
        Intent check = new Intent(app, UpdatesChecker_.class);
        runCheck(check);
        Download update = completeDownload(Downloader.getInstance(app).checkUpdateDownloadStatus(SYSTEM_URL));
        // The second and third runs see an update that is already complete; the third reads fresh
        // rows.
        runCheck(check);
        DatabaseLoader.getDaoSession(app).clear(); // a new process reads the rows again
        runCheck(check);
        // Three runs, one announcement.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "tv.teldelio.UPDATE_DOWNLOADED".equals(i.getAction())).count());
        assertEquals(update.getId(), Downloader.getInstance(app).checkUpdateDownloadStatus(SYSTEM_URL).getId());

        // The file is gone before it was announced: the row is dropped and the check runs again now.
        Download lost = Downloader.getInstance(app).checkUpdateDownloadStatus(SYSTEM_URL);
        // Marks the update as not announced, and its file is then deleted.
        lost.setUpdateNotificationRaised(null);
        new File(lost.getDownloadedUri()).delete();
        runCheck(check);
        assertNull(Downloader.getInstance(app).checkUpdateDownloadStatus(SYSTEM_URL));
        // The check is rescheduled for now or earlier, not after the usual interval.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime <= System.currentTimeMillis());
    }
}
