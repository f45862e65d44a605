/*
 * Downloads a web app's APK and installs it over a root shell. doWakefulWork takes the WebApp from
 * the "app" extra. download streams it into a cache folder as the package name plus ".apk",
 * posting progress events on EventBus as it goes. A non-null path is then passed to pm install -r.
 */
package tv.teldelio.home;

import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tv.teldelio.home.data.WebApp;
import tv.teldelio.home.events.Event;
import tv.teldelio.home.utils.Rooted;
import tv.teldelio.home.utils.WakefulIntentService;

public class AppDownloadService extends WakefulIntentService {
    private static final String TAG = "bluestacksHome";

    public AppDownloadService() {
        super("AppDownloadService");
    }

    /**
     * Returning null means clients cannot bind; work arrives only as intents.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void doWakefulWork(Intent intent) {
        WebApp app = (WebApp) intent.getSerializableExtra("app");
        String apkPath = download(app);
        if (apkPath != null) {
            // Single-quote the path so the shell treats it as one literal argument
            Rooted.exec("pm install -r '" + apkPath.replace("'", "'\\''") + "'");
        }
    }

    /**
     * Returns the absolute path of the saved APK, or null for a malformed URL or any failure while
     * connecting, reading or writing.
     */
    private String download(WebApp app) {
        URL url;
        try {
            // Spaces are escaped in app.apkUrl itself, so the caller's object keeps the encoded
            // URL.
            app.apkUrl = app.apkUrl.replace(" ", "%20");
            url = new URL(app.apkUrl);
        } catch (MalformedURLException e1) {
            Log.e(TAG, "Bad URL " + app.apkUrl, e1);
            return null;
        }
        // Redirects are followed and gzip responses decompressed, so the bytes written are the APK
        // itself.
        HttpURLConnection conn = HttpRequest.get(url).followRedirects(true).acceptGzipEncoding().uncompress(true).getConnection();
        // One event object is reused and reposted for every chunk, so subscribers see its progress
        // field change over time.
        Event.DownloadProgressEvent event = new Event.DownloadProgressEvent();
        File apkFile = new File(getCacheFolder(), app.pkg + ".apk");
        try (FileOutputStream fos = new FileOutputStream(apkFile);
             InputStream is = conn.getInputStream()) {
            Log.d(TAG, "DownloadURL: " + app.apkUrl + " Size:" + conn.getContentLength() + " File: " + apkFile.getAbsolutePath());
            int totSize = conn.getContentLength();
            byte[] buffer = new byte[1024];
            int totalRead = 0;
            while (true) {
                int bytesRead = is.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                fos.write(buffer, 0, bytesRead);
                totalRead += bytesRead;
                // Percent of the content length read so far; for example 524288 of 2097152 bytes
                // gives 25. When the length is unknown (-1) or 0, progress stays 0 until the final
                // 100.
                event.progress = totSize > 0 ? (int) (((double) totalRead) * (100.0d / ((double) totSize))) : 0;
                EventBus.getDefault().post(event);
            }
            // Closed before the final event so the file is complete when its path is returned; the
            // later close from try-with-resources has no further effect.
            fos.close();
            event.progress = 100;
            EventBus.getDefault().post(event);
            return apkFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Failed to dowload" + app.apkUrl, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Uses a hidden subfolder of the app's external files dir when the external storage state is
     * "mounted", otherwise the internal cache dir, creating either folder if it is missing.
     */
    private File getCacheFolder() {
        File cacheFolder;
        if (!Environment.getExternalStorageState().equals("mounted")) {
            cacheFolder = getApplicationContext().getCacheDir();
        } else {
            cacheFolder = new File(getApplicationContext().getExternalFilesDir(null), ".gPopExternalCache");
        }
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }
        return cacheFolder;
    }
}
