/*
 * Checks that the key-mapping download service, once a broadcast starts it, fetches a package's
 * map from a local stub server and writes the entries into a .cfg file in a temporary InputMapper
 * folder. The setup starts the stub over one temporary folder, creates the mapper folder in
 * another, and serves a two-entry map; serveMap replaces that response between steps.
 * runStartedDownloader turns a started-service intent into a synchronous onHandleIntent call. The
 * second test expects no file, and in most cases no fetch, for a path-escaping name, a failed
 * response, a boot broadcast or a deleted folder.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Job 15: key mappings fetched for a package and written to the host's InputMapper folder. */
@RunWith(RobolectricTestRunner.class)
public class KeyMappingTest {
    static final String PKG = "org.example.game";

    @Rule public TemporaryFolder data = new TemporaryFolder();
    @Rule public TemporaryFolder host = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;
    private File mapper;

    @Before
    public void setUp() throws Exception {
        // The stub answers requests from the files under the data folder, so serveMap's op/appmap
        // file becomes the /op/appmap response and each request is recorded for waitFor and
        // requests().
        stub = StubServer.start(data.getRoot());
        // Creates the nested bstfolder/InputMapper folders, so the second test can check that
        // nothing lands one level up in bstfolder.
        mapper = host.newFolder("bstfolder", "InputMapper");
        serveMap("{\"success\":true,\"map\":[\"tap 10 20\",\"swipe 1 2\"]}");
    }

    private void serveMap(String json) throws Exception {
        // mkdirs is needed only on the first call; later calls find the folder and just overwrite
        // the served file.
        new File(data.getRoot(), "op").mkdirs();
        Files.write(new File(data.getRoot(), "op/appmap").toPath(), json.getBytes());
    }

    /** Runs the KeyMappingDownloader a receiver started, with the host's folder at mapper. */
    private void runStartedDownloader() throws Exception {
        // Idling the main looper lets the receivers run, and they record the service start that is
        // read below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Skips other started services; if no KeyMappingDownloader start remains, the null intent
        // ends the test with an exception.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!KeyMappingDownloader.class.getName().equals(intent.getComponent().getClassName()));
        // The service is created but not started, so its work runs only through the direct
        // onHandleIntent call below, on the test thread.
        KeyMappingDownloader service = Robolectric.buildService(KeyMappingDownloader.class, intent).create().get();
        // The folder is a fixed device path (/mnt/sdcard/bstfolder/InputMapper/) with no setting.
        for (String name : new String[] {"CFG_FOLDER", "CFG_FILE_PLACEHOLDER"}) {
            Field f = KeyMappingDownloader.class.getDeclaredField(name);
            f.setAccessible(true);
            // For example, CFG_FOLDER becomes "<mapper>/" and CFG_FILE_PLACEHOLDER
            // "<mapper>/%s.cfg", so org.example.game maps to <mapper>/org.example.game.cfg.
            f.set(service, mapper.getPath() + "/" + (name.equals("CFG_FOLDER") ? "" : "%s.cfg"));
        }
        // Called directly, so the fetch and the file write are finished when this returns.
        service.onHandleIntent(intent);
    }

    @Test
    public void installedPackageGetsItsMappingFile() throws Exception {
        // Robolectric's manifest receivers have no data schemes, so a package: broadcast reaches none.
        new KeyMappingDownloader.PackageModifiedRecevier().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        runStartedDownloader();

        StubServer.Request get = stub.waitFor("/op/appmap", 0);
        // The package is sent as the id query parameter.
        assertEquals("id=" + PKG, get.query);
        String nl = System.getProperty("line.separator");
        // Each map entry goes on its own line, ending with the platform line separator, including
        // after the last entry.
        assertEquals("tap 10 20" + nl + "swipe 1 2" + nl, new String(Files.readAllBytes(new File(mapper, PKG + ".cfg").toPath())));
        // The install stats request can arrive after onHandleIntent returns, so this one waits up
        // to five seconds.
        assertNotNull(stub.waitFor("/stats/appinstallstats", 5000));
    }

    @Test
    public void noFileWithoutAMapAFolderOrInsideTheFolder() throws Exception {
        // An explicit component reaches the forced receiver directly; each send copies this intent
        // and adds a pkgName.
        Intent forced = new Intent().setComponent(new ComponentName(app, KeyMappingDownloader.MappingDownloadForcedReceiver.class));
        // Used in a path, "../escaped" would resolve to bstfolder/escaped.cfg, the file checked
        // below.
        app.sendBroadcast(new Intent(forced).putExtra("pkgName", "../escaped"));
        runStartedDownloader();
        assertFalse(new File(host.getRoot(), "bstfolder/escaped.cfg").exists());

        // A response with success false carries no map.
        serveMap("{\"success\":false}");
        app.sendBroadcast(new Intent(forced).putExtra("pkgName", PKG));
        runStartedDownloader();
        // The fetch happens, yet the empty folder shows that no file was written.
        assertTrue(stub.waitFor("/op/appmap", 0) != null && mapper.list().length == 0);

        // Boot asks for all mappings, which are not fetched; without the folder nothing is fetched.
        serveMap("{\"success\":true,\"map\":[\"tap 1 1\"]}");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedDownloader();
        // File.delete removes a folder only when it is empty, which the previous assertion has
        // just shown.
        mapper.delete();
        app.sendBroadcast(new Intent(forced).putExtra("pkgName", PKG));
        runStartedDownloader();
        assertFalse(mapper.exists());
        // Only the fetch for PKG in the failed-response step is counted, so the escaped name, the
        // boot broadcast and the missing folder each led to no request.
        assertEquals(1, stub.requests().stream().filter(r -> r.path.equals("/op/appmap")).count());
    }
}
