package com.mirino.api;

import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Plain HTTP calls for the com.mirino helpers.
 */
public class util {

	private static final String TAG = L.TAG + "util";
	private static final int TIMEOUT = 10000;

	/**
	 * GETs the url and returns the body. Throws when the request fails or the server answers
	 * with an error status.
	 */
	public static String getResponse(String url) throws Exception {
		HttpRequest request = HttpRequest.get(url).connectTimeout(TIMEOUT).readTimeout(TIMEOUT);
		String body = request.body();
		if (!request.ok()) {
			throw new Exception("HTTP " + request.code() + " for " + url);
		}
		return body;
	}

	/**
	 * POSTs the pairs as a form. Returns the reply body, or null on failure.
	 */
	public static String postData(String url, List<NameValuePair> nvp) {
		Map<String, String> form = new HashMap<String, String>();
		for (NameValuePair pair : nvp) {
			form.put(pair.getName(), pair.getValue());
		}
		try {
			return HttpRequest.post(url).connectTimeout(TIMEOUT).readTimeout(TIMEOUT).form(form).body();
		} catch (HttpRequest.HttpRequestException e) {
			Log.d(TAG, "postData " + url + " failed: " + e);
			return null;
		}
	}

	/**
	 * POSTs the text as the request body. Returns the reply body, or null on failure.
	 */
	public static String postData(String url, String data) {
		try {
			return HttpRequest.post(url).connectTimeout(TIMEOUT).readTimeout(TIMEOUT).send(data).body();
		} catch (HttpRequest.HttpRequestException e) {
			Log.d(TAG, "postData " + url + " failed: " + e);
			return null;
		}
	}
}
