package tv.teldelio.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.StubServer;

/** Shared set-up of the job tests. */
public final class Jobs {

    /** Starts the stub on data and points the host's agents at it. */
    static StubServer stub(File data) throws Exception {
        StubServer stub = StubServer.start(data);
        ShadowSystemProperties.override("bst.config.bstandroidport", String.valueOf(stub.httpPort()));
        ShadowSystemProperties.override("bst.windowsAgent.addr", "127.0.0.1:" + stub.httpPort());
        return stub;
    }

    /** Waits for a request to path whose body holds part (an earlier test's may still come in). */
    static void waitForRequest(StubServer stub, String path, String part) throws InterruptedException {
        waitUntil(() -> stub.requests().stream().anyMatch(r -> r.path.startsWith(path) && r.body.contains(part)));
    }

    /** Writes a file the stub serves (or any file), making its folders. */
    public static File write(File root, String path, byte[] content) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    /** Installs a package of size bytes with one launcher activity. */
    public static void installApp(Context context, String pkg, String label, long size) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        pi.applicationInfo.dataDir = new File(context.getDataDir().getParentFile(), pkg).getPath();
        PackageStats stats = new PackageStats(pkg);
        stats.codeSize = size;
        pm.addPackage(pi, stats);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = pm.addActivityIfNotPresent(main);
        activity.nonLocalizedLabel = label;
        activity.icon = android.R.drawable.sym_def_app_icon;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** Installs the latest market (the store and its services, at the version the app asks for). */
    static void installMarket(Context context) {
        for (String pkg : new String[] {"com.google.android.gsf", "com.google.android.gsf.login", "com.android.vending"}) {
            installApp(context, pkg, pkg, 0);
        }
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.android.vending").versionCode = 8011015;
    }

    /** A minimal apk of package pkg (made by aapt, as the stand-in pm reads it). */
    public static byte[] apk(File dir, String pkg) throws Exception {
        File manifest = write(dir, pkg + "/AndroidManifest.xml", ("<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\"/>").getBytes());
        File apk = new File(manifest.getParentFile(), "app.apk");
        assertTrue(new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-F", apk.getPath())
                .inheritIO().start().waitFor() == 0);
        return Files.readAllBytes(apk.toPath());
    }

    /** The stand-in pm's folder (stubs/bin/pm): its packages file and log. */
    public static File pm(String name) {
        String dir = System.getenv("STUB_PM_DIR");
        return new File(dir == null ? "/tmp/stub-pm" : dir, name);
    }

    static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Creates and starts the services that were started so far, as the system would. */
    @SuppressWarnings("unchecked")
    static void runStartedServices(Context context) throws Exception {
        Intent i;
        while ((i = shadowOf((Application) context).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            Robolectric.buildService(cls, i).create().startCommand(0, 1);
        }
    }

    /**
     * Hands a broadcast to the manifest's receivers that match it, data included (Robolectric
     * registers them by action alone, so PACKAGE_ADDED with its package: data reaches none).
     */
    static int deliver(Context context, Intent intent) throws Exception {
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo r : receivers) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(context, intent);
        }
        return receivers.size();
    }

    /**
     * Idles the main looper until done holds, and still holds once what it posted has run
     * (background tasks post to it), for at most 30 s.
     */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (done.getAsBoolean()) {
                    return;
                }
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private Jobs() {
    }
}
