package com.mirino.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OP {
	/**
	 * This is a separate path from AM.OP_BASE_URL, which ends in "/am". Changing one does not
	 * affect the other.
	 */
	public static String OP_BASE_URL = "https://service-a.example/op";
	public static String OP_APPINFO = OP_BASE_URL + "/appinfo";
	public static String OP_ADS = OP_BASE_URL + "/ads?id=";
	
	static String TAG = L.TAG + "OP";
	
	/**
	 * Sends three form fields. L.GUID is read at call time, and the reply is ignored, so this
	 * always returns null.
	 */
	public static String PostAppInfo(String store, String jt) {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

		nvp.add(new BasicNameValuePair("obj", jt));
		nvp.add(new BasicNameValuePair("store", store));
		nvp.add(new BasicNameValuePair("guid", L.GUID));

		util.postData(OP_APPINFO, nvp);
		return null;
	}

	/**
	 * Gets Advertisements info for app (passed by package name).
	 * 
	 * @return Map<String, String> : a map of query response.
	 * 
	 */
	public static Map<String, String> getAds(String pkgName) {
		String res;

		Map<String, String> map = new HashMap<String, String>();

		// Neither pkgName nor L.GUID is encoded. For example, "a.b" gives ".../ads?id=a.b&guid="
		// followed by the GUID.
		String fqdn = OP_ADS + pkgName + "&guid=" + L.GUID;
		try {
			res = util.getResponse(fqdn);

			JSONObject jo = new JSONObject(res);

			if (jo != null && jo.getBoolean("success")) {

				String names[] = { "info" };

				for (String name : names) {
					String s = jo.getString(name);
					// An empty or "null" info becomes null. A missing "info" key makes the whole
					// call return null.
					if (s.matches("null") || s.matches("")) {
						s = null;
					}
					map.put(name, s);
				}
			} else {
				map = null;
			}

		} catch (Exception e) {
			Log.d(TAG, "Failed :" + fqdn + " E=" + e.toString());
			map = null;
		}
		return map;

	}

}
