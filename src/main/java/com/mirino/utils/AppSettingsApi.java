/*
 * Builds one settings request. Each setter either stores a query parameter or records the file
 * name or user agent, and returns the same object so calls chain. execute then sends the GET and
 * returns the body. A setter given null leaves its key out of the query, and booleans are sent as
 * "1" or "0". setFile must be called before execute.
 */
package com.mirino.utils;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the settings server for one settings file (e.g. channel_apps.json, redirect_url.json) made
 * for this device's country, version, OEM, GUID, account and locale.
 */
public class AppSettingsApi {
    /**
     * This field is public and not final, and execute reads it on every call, so changing it
     * redirects later requests.
     */
    public static String URL = "https://cloud.appplayer.example/api/appsettings";

    private final Map<String, String> params = new HashMap<String, String>();
    private String userAgent;
    private String file;

    public AppSettingsApi setCountry(String country) {
        return put("country", country);
    }

    public AppSettingsApi setProductVersion(String version) {
        return put("version", version);
    }

    public AppSettingsApi setOem(String oem) {
        return put("oem", oem);
    }

    public AppSettingsApi setGuid(String guid) {
        return put("guid", guid);
    }

    public AppSettingsApi setEmail(String email) {
        return put("email", email);
    }

    public AppSettingsApi setLocale(String locale) {
        return put("locale", locale);
    }

    public AppSettingsApi setFile(String file) {
        this.file = file;
        return this;
    }

    public AppSettingsApi setUseChinaCdn(boolean useChinaCdn) {
        return put("china_cdn", useChinaCdn ? "1" : "0");
    }

    public AppSettingsApi setGlMode(boolean glMode) {
        return put("gl_mode", glMode ? "1" : "0");
    }

    public AppSettingsApi setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /**
     * Null values are skipped rather than stored, so the query never holds a null. A later
     * non-null value for the same key replaces the earlier one.
     */
    private AppSettingsApi put(String name, String value) {
        if (value != null) {
            params.put(name, value);
        }
        return this;
    }

    /**
     * GETs URL/file with the other values as query; the body on success, else an
     * HttpRequestException.
     */
    public String execute() throws HttpRequest.HttpRequestException {
        // If setFile was never called, file is null and the concatenation yields a path ending in
        // "/null".
        String url = URL + "/" + file;
        // The true flag makes HttpRequest URL-encode the parameters. Gzip is accepted and
        // unpacked, so body() returns plain text.
        HttpRequest request = HttpRequest.get(url, params, true).connectTimeout(10000).readTimeout(10000)
                .acceptGzipEncoding().uncompress(true);
        if (userAgent != null) {
            request.userAgent(userAgent);
        }
        // The body is read before ok() is checked. On an error status that body is discarded, and
        // the exception carries the status code and the url.
        String body = request.body();
        if (!request.ok()) {
            throw new HttpRequest.HttpRequestException(new IOException("HTTP " + request.code() + " for " + url));
        }
        return body;
    }
}
