/*
 * Robolectric tests that drive session bookkeeping through app broadcasts and a stub HTTP server,
 * then read the Sessions table back through its DAO. Each test serves its own temporary folder,
 * and accept() decides whether the upload endpoint answers 200 (reply file present) or 404
 * (absent). The first test boots, runs the session service once more and expects a five-hour usage
 * upload. The second test expects connectivity changes to upload every time, but to prune rows
 * only after a 200.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;
import tv.teldelio.home.dao.Sessions;
import tv.teldelio.home.dao.SessionsDao;
import tv.teldelio.home.db.DatabaseLoader;

/** Job 16: sessions stored from boot, their usage counted, uploaded to the stats server. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    /**
     * The leading slash is cut off in accept() so the reply file lands inside the data folder.
     */
    static final String UPLOAD = "/stats/homesessionstats";

    /**
     * A fresh folder per test, so an accepted reply from one test cannot answer another test's
     * upload.
     */
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;
    private SessionsDao dao;

    @Before
    public void setUp() throws Exception {
        // start() reuses one server per JVM, but it points that server at this folder and clears
        // the recorded requests, so waitFor sees only this test.
        stub = StubServer.start(data.getRoot());
        dao = DatabaseLoader.getDaoSession(app).getSessionsDao();
    }

    /**
     * Creates or deletes the empty file data/stats/homesessionstats; with it the stub answers 200
     * with no body, without it a non-local host gets 404.
     */
    private void accept(boolean ok) throws Exception {
        File reply = new File(data.getRoot(), UPLOAD.substring(1));
        // mkdirs first, or createNewFile would throw for the missing "stats" folder.
        reply.getParentFile().mkdirs();
        if (ok) {
            reply.createNewFile();
        } else {
            reply.delete();
        }
    }

    @Test
    public void bootStartsASessionWhoseUsageIsCountedAndUploadedEveryFiveHours() throws Exception {
        accept(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver posted to the main looper before the table is queried.
        shadowOf(Looper.getMainLooper()).idle();
        Sessions session = dao.queryBuilder().unique();
        // A new session has zero usage and ends where it starts.
        assertEquals(0, (int) session.getUsage());
        assertEquals(session.getStart_user_time(), session.getEnd_user_time());

        Intent started;
        // Boot may start other services first, so started intents are popped until the session
        // service's one appears.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!SessionManager.sessionService.class.getName().equals(started.getComponent().getClassName()));
        session.setUsage(5 * 3600 - 15); // one tick before five hours
        dao.update(session);
        // Robolectric only records started services, so the captured intent is run by hand; one
        // run takes usage from 17985 to 18000.
        Robolectric.buildService(SessionManager.sessionService.class, started).create().startCommand(0, 1);

        // The upload is asynchronous; allow up to 20 s.
        StubServer.Request upload = stub.waitFor(UPLOAD, 20000);
        assertNotNull(upload);
        // Clears the DAO session's cached entities so load() reads the row the service wrote.
        DatabaseLoader.getDaoSession(app).clear();
        Sessions stored = dao.load(session.getId());
        assertEquals(5 * 3600, (int) stored.getUsage());
        assertEquals(stored.getStart_user_time() + 5 * 3600, (int) stored.getEnd_user_time());
        // Pulls the form field "sessions" out of the body and URL-decodes it; the MIME decoder
        // skips any line breaks in the Base64 text.
        String sessions = URLDecoder.decode(upload.body.replaceAll(".*sessions=([^&]*).*", "$1"), "UTF-8");
        assertTrue(new String(Base64.getMimeDecoder().decode(sessions)).contains("\"usage\":18000"));
    }

    @Test
    public void networkChangeUploadsAndKeepsOnlyTheActiveSessionOnceAccepted() throws Exception {
        // Two rows, start 100 and start 300; only the one starting at 300 is expected to survive.
        dao.insert(new Sessions(null, 100, 200, 100));
        dao.insert(new Sessions(null, 300, 300, 0));
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // No reply file yet, so this upload gets 404 and no row may be removed.
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(stub.waitFor(UPLOAD, 5000));
        // Leaves time for any deletion to happen, so that the count of 2 is meaningful.
        Thread.sleep(500);
        assertEquals(2, dao.queryBuilder().count());

        accept(true);
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        List<Sessions> left;
        // Polls up to 100 × 50 ms = 5 s until one row is left; left holds the last listing either
        // way.
        for (int i = 0; (left = dao.queryBuilder().list()).size() > 1 && i < 100; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, left.size());
        assertEquals(300, (int) left.get(0).getStart_user_time());
    }
}
