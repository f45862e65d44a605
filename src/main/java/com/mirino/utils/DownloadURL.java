/*
 * Runs one download off the main thread. doInBackground names the file after the url's last path
 * segment, creates the folder and streams the response into it. Per AsyncTask, the returned path
 * (or null) is delivered to onPostExecute on the main thread.
 */
package com.mirino.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;

/**
 * Downloads a url into a folder; the result is the path of the downloaded file, or null on
 * failure.
 */
public class DownloadURL extends AsyncTask<String, Void, String> {
    String TAG = com.mirino.api.L.TAG + DownloadURL.class.getSimpleName();
    String dir;
    Context context;

    public DownloadURL(String dir, Context con) {
        this.dir = dir;
        this.context = con;
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only the first url passed to execute is used.
        String url = urls[0];
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = Integer.toHexString(url.hashCode());
        }
        File folder = new File(this.dir);
        // The mkdirs result is ignored, so a folder that already exists is fine.
        folder.mkdirs();
        File file = new File(folder, name);
        try {
            HttpRequest request = HttpRequest.get(url).followRedirects(true);
            // ok() sends the request and is true only for HTTP 200. Any other status is a failure
            // and nothing is written.
            if (!request.ok()) {
                Log.e(this.TAG, "download of " + url + " failed: HTTP " + request.code());
                return null;
            }
            request.receive(file);
            return file.getAbsolutePath();
        } catch (HttpRequest.HttpRequestException e) {
            Log.e(this.TAG, "download of " + url + " failed", e);
            // Deletes any partly written file, so a failed download leaves nothing at the path.
            file.delete();
            return null;
        }
    }
}
