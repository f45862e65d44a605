/*
 * Stand-in for the system's download manager (android.app.DownloadManager) behind
 * tv.teldelio.home.download.Downloader. Robolectric's ShadowDownloadManager only queues the
 * requests; this one also fetches each request's url (the stub server answers) into its
 * destination when it is enqueued, so the request ends SUCCESSFUL with its size, or FAILED when
 * the server refuses; a request that sets no title takes the destination file's name, as the
 * download provider gives it; the local file name column gives the destination's path, and sizes
 * read as int give their values, which Robolectric leaves unimplemented (0). Tests name it:
 * @Config(shadows = stubs.Downloads.class).
 */
package stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class Downloads extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest r = Shadow.extract(request);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
            if (c.getResponseCode() != 200) {
                throw new java.io.IOException("HTTP " + c.getResponseCode());
            }
            byte[] body;
            try (InputStream in = c.getInputStream()) {
                body = in.readAllBytes();
            }
            Files.write(Paths.get(r.getDestination().getPath()), body);
            if (r.getTitle() == null) {
                request.setTitle(Paths.get(r.getDestination().getPath()).getFileName().toString());
            }
            r.setTotalSize(body.length);
            r.setBytesSoFar(body.length);
            r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            r.setStatus(DownloadManager.STATUS_FAILED);
        }
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public String getString(int column) {
                if (column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)) {
                    return Uri.parse(super.getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                }
                return super.getString(column);
            }

            @Override
            public int getInt(int column) {
                return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
            }
        };
    }
}
