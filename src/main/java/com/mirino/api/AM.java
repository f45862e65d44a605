package com.mirino.api;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Public API's to get app related info using AM.
 * 
 */
public class AM {

	/**
	 * Derived URLs below are built once, when the class initializes. Assigning a new base URL
	 * later does not change them.
	 */
	public static String OP_BASE_URL = "https://service-a.example/am";
	public static String AM_BASE_URL = "https://service-b.example";

	/**
	 * Ends in "?id=", so callers append the package name directly and then add further parameters
	 * with "&".
	 */
	public static String AM_SIMILAR_URL = AM_BASE_URL + "/similar?id=";
	public static String AM_OM_GETKEY = AM_BASE_URL + "/omgetkey";
	public static String AM_OM_POSTAPPINFO = AM_BASE_URL + "/ompostappinfo";
	public static String AM_GM_POSTAPPINFO = AM_BASE_URL + "/gmpostappinfo";
	public static String AM_AZ_POSTAPPINFO = AM_BASE_URL + "/azpostappinfo";
	public static String AM_GJ_POSTAPPINFO = AM_BASE_URL + "/gjpostappinfo";

	public static String AM_GETAPPINFO = AM_BASE_URL + "/getappinfo?id=";

	/**
	 * Filled by String.format in this order: package, store, result. Only the result is
	 * URL-encoded by updateSearchResult.
	 */
	public static String AM_UPDATESEARCHRESULT = AM_BASE_URL + "/updatesearchresult?id=%s&store=%s&res=%s";
	public static String AM_SEARCHPKG = AM_BASE_URL + "/searchpkg?id=";

	/**
	 * Filled by String.format in this order: package name, app id. Neither value is encoded.
	 */
	public static String AM_GJ_LINKID = AM_BASE_URL + "/gjlinkid?id=%s&appid=%s";

	public static String AM_ADD_CHANNEL = AM_BASE_URL + "/addchannel";
	public static String AM_GET_CHANNELS = AM_BASE_URL + "/getchannels?query="; // query
																				// term
																				// to
																				// search
																				// channel
																				// for
	public static String AM_GET_MY_CHANNELS = AM_BASE_URL + "/getmychannels?email="; // email
																						// id
	public static String AM_GET_CHANNEL_INFO = AM_BASE_URL + "/getchannelinfo?cid="; // get
																						// channel
																						// info
																						// using
																						// ID

	public static String AM_GET_UPLOADURL = AM_BASE_URL + "/getuploadurl";
	public static String AM_GET_MKT_DOWNLOAD_URL = AM_BASE_URL + "/getmkturl";

	public static String AM_GET_CONFIG = OP_BASE_URL + "/config";

	static String TAG = L.TAG + "AM";
	
	
	/**
	 * Get the configuration info and keep it in L.Config.
	 * 
	 * @return "stores", "durl" and "ad" values, null on failure
	 */
	public static Map<String, String> getConfig() {
		// L.Config is created on the first call and reused afterwards, so each successful call
		// overwrites the same three keys in one shared map.
		String fqdn = AM_GET_CONFIG;
		String res;
		Map<String, String> map = null;

		if (L.Config == null) {
			map = new HashMap<String, String>();
			L.Config = map;
		} else {
			map = L.Config;

		}

		try {
			res = util.getResponse(fqdn);

			// Parse the response
			JSONObject jo = new JSONObject(res);
			if (jo != null && jo.getBoolean("success")) {
				String names[] = { "stores", "durl", "ad" };

				for (String name : names) {
					String s = jo.getString(name);
					// matches() tests the whole string. Only the exact text "null" or an empty
					// value becomes a Java null. A missing key throws, and the whole call returns
					// null.
					if (s.matches("null") || s.matches("")) {
						s = null;
					}
					map.put(name, s);
				}

			} else {
				// Only the returned reference is cleared. L.Config keeps whatever an earlier call
				// stored, or stays an empty map.
				map = null;

			}

		} catch (Exception e) {
			Log.d(TAG, "Failed :" + fqdn + " E=" + e.toString());
			map = null;

		}
		return map;
	}
	
	/**
	 * Gets similar app info, details and configuration.
	 * 
	 * @param pkgName
	 *            : pkgName to look up
	 * @param sg1
	 *            : optional extra info, sent as sg1
	 * @param sg2
	 *            : optional extra info, sent as sg2
	 * @param sg3
	 *            : optional extra info, sent as sg3
	 * 
	 * @return Map<String, String> : a map of query response.
	 * 
	 */
	public static Map<String, String> getSimilar(String pkgName, String sg1, String sg2, String sg3) {
		Log.d(TAG, "pkgName=" + pkgName + " sg1=" + sg1 + " sg2=" + sg2 + " sg3=" + sg3);
		String fqdn;
		String res;

		Map<String, String> map = new HashMap<String, String>();

		// Optional parameters are gathered first so they follow the id and details flag. For
		// example, pkgName "a.b" and sg1 "x y" give ".../similar?id=a.b&details=1&sg1=x+y".
		fqdn = "";

		if (sg1 != null) {
			fqdn += "&sg1=" + URLEncoder.encode(sg1);
		}
		if (sg2 != null) {
			fqdn += "&sg2=" + URLEncoder.encode(sg2);
		}
		if (sg3 != null) {
			fqdn += "&sg3=" + URLEncoder.encode(sg3);
		}

		// Only the sg values are encoded. pkgName must already be URL-safe.
		fqdn = AM_SIMILAR_URL + pkgName + "&details=1" + fqdn;

		try {
			res = util.getResponse(fqdn);
			// Parse the response
			JSONObject jo = new JSONObject(res);

			if (jo != null && jo.getBoolean("success")) {

				// All four keys must be present. One missing key throws, and the caller gets null
				// rather than a partial map.
				String names[] = { "refresh", "similar", "details", "info" };

				for (String name : names) {
					String s = jo.getString(name);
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

	/**
	 * Gets App Info for app that is configured in AM.
	 * 
	 * @return Map<String, String> : a map of query response.
	 * 
	 */
	public static Map<String, String> getAppInfo(String pkgName) {
		String res;

		String fqdn = AM_GETAPPINFO + pkgName;

		Map<String, String> map = new HashMap<String, String>();

		try {
			res = util.getResponse(fqdn);

			JSONObject jo = new JSONObject(res);

			if (jo != null && jo.getBoolean("success")) {

				String names[] = { "refresh", "om", "gj", "az", "gm" };

				for (String name : names) {
					String s = jo.getString(name);
					// Unlike getConfig, an empty string is kept as "". Only the text "null"
					// becomes null.
					if (s.matches("null")) {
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

	/**
	 * Gets the "similar" value for a package, null on failure.
	 */
	public static String getPkgInfo(String pkgName, String sg1, String sg2, String sg3) {

		String res;
		String fqdn = AM_SIMILAR_URL + pkgName;

		if (sg1 != null) {
			fqdn += "&sg1=" + URLEncoder.encode(sg1);
		}
		if (sg2 != null) {
			fqdn += "&sg2=" + URLEncoder.encode(sg2);
		}
		if (sg3 != null) {
			fqdn += "&sg3=" + URLEncoder.encode(sg3);
		}

		try {
			res = util.getResponse(fqdn);

			JSONObject jo = new JSONObject(res);
			// The "success" flag is not checked here. Whatever text "similar" holds is returned,
			// including "null".
			res = jo.getString("similar");

		} catch (Exception e) {
			Log.d(TAG, "Failed :" + fqdn + " E=" + e.toString());
			res = null;
		}

		return res;

	}

	/**
	 * Gets the "similar" value for a package with one suggestion, null on failure.
	 */
	public static String getDURL(String pkgName, String suggest) {

		String res;
		String fqdn = AM_SIMILAR_URL + pkgName;

		if (suggest != null) {
			fqdn += "&sg=" + URLEncoder.encode(suggest);
		}

		try {
			res = util.getResponse(fqdn);
			JSONObject jo = new JSONObject(res);
			res = jo.getString("similar");

		} catch (Exception e) {
			Log.d(TAG, "Failed :" + fqdn + " E=" + e.toString());
			res = null;
		}

		return res;
	}

	/**
	 * Get a OpenMarket key
	 * 
	 * 
	 * @return key to be used for posting App Info
	 */
	public static String omGetKey() {
		String url = AM_OM_GETKEY;
		String rs = null;

		try {
			String s = util.getResponse(url);
			// A null body skips parsing. The key stays null when "success" is false or the key is
			// absent.
			if (s != null) {
				JSONObject jo = new JSONObject(s);

				if (jo.getBoolean("success")) {
					rs = jo.getString("key");
				}

			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return rs;
	}

	/**
	 * Get a Google Market download URL.
	 * 
	 * 
	 * @return download URL, null on failure
	 */
	public static String gmDownloadURL() {
		String url = AM_GET_MKT_DOWNLOAD_URL;
		String rs = null;

		try {
			String s = util.getResponse(url);
			if (s != null) {
				JSONObject jo = new JSONObject(s);

				if (jo.getBoolean("success")) {
					rs = jo.getString("url");
				}

			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return rs;
	}

	/**
	 * Post app info to the om endpoint
	 * 
	 * @param appInfo
	 */

	public static String omPostAppInfo(String appInfo) {
		// The server reply is not read, so this always returns null.
		util.postData(AM_OM_POSTAPPINFO, appInfo);
		return null;
	}

	/**
	 * Post app info to the gm endpoint
	 * 
	 * @param appInfo
	 */
	public static String gmPostAppInfo(String appInfo) {
		util.postData(AM_GM_POSTAPPINFO, appInfo);
		return null;
	}

	/**
	 * Post app info to the az endpoint
	 * 
	 * @param appInfo
	 */
	public static String azPostAppInfo(String appInfo) {
		util.postData(AM_AZ_POSTAPPINFO, appInfo);
		return null;
	}

	/**
	 * Post app info to the gj endpoint
	 * 
	 * @param appInfo
	 */

	public static String gjPostAppInfo(String appInfo) {
		util.postData(AM_GJ_POSTAPPINFO, appInfo);
		return null;
	}

	/**
	 * Link App with AppID through the gj endpoint
	 * 
	 * @return server response, null on failure
	 */
	public static String gjLinkID(String pkgName, String appid) {

		String s = null;
		try {
			// The response text is returned unparsed. Any failure is only logged and yields null.
			String fqdn = String.format(AM_GJ_LINKID, pkgName, appid);
			s = util.getResponse(fqdn);
		} catch (Exception e) {
			Log.d(TAG, "gjLinkID Failed e=" + e.toString());

		}
		return s;
	}

	/**
	 * App Search Result update
	 * 
	 * @return server response, null on failure
	 */
	public static String updateSearchResult(String pkgName, String store, String result) {
		String s = null;
		try {
			// A null result throws inside the try, so the call logs and returns null instead of
			// sending a request.
			String fqdn = String.format(AM_UPDATESEARCHRESULT, pkgName, store, URLEncoder.encode(result));
			s = util.getResponse(fqdn);
		} catch (Exception e) {
			Log.d(TAG, "UpdateSearchResult Failed e=" + e.toString());
		}
		return s;

	}
	
	/**
	 * Gets App Info for app searchPkg call for all stores
	 * 
	 * @return Map<String, String> : a map of query response.
	 * 
	 */
	public static Map<String, String> searchPkg(String pkgName) {
		String res;

		String fqdn = AM_SEARCHPKG + pkgName;

		Map<String, String> map = new HashMap<String, String>();

		try {
			res = util.getResponse(fqdn);

			JSONObject jo = new JSONObject(res);

			if (jo != null && jo.getBoolean("success")) {

				String names[] = { "refresh", "om", "gj", "az", "gm" };

				for (String name : names) {
					String s = jo.getString(name);
					// Same five keys and null rule as getAppInfo. Only the literal "null" is
					// cleared.
					if (s.matches("null")) {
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

	/**
	 * Search is not implemented.
	 * 
	 * @return always null
	 */
	public static String search(String term) {

		return null;
	}

	/**
	 * Obtains an upload URL that can be used for posting channel info for same.
	 * 
	 * 
	 * @return url : the URL for said request. null on error.
	 */

	public static String getUploadURL() {
		String fqdn = AM_GET_UPLOADURL;
		String url;

		try {
			String s = util.getResponse(fqdn);

			JSONObject jo = new JSONObject(s);

			if (jo != null && jo.getBoolean("success")) {
				url = jo.getString("url");
				// An empty or "null" url is treated the same as a failed request.
				if (url.matches("") || url.matches("null")) {
					url = null;
				}
			} else {
				url = null;

			}

		} catch (Exception e) {
			url = null;

			Log.d(TAG, "getUploadurl failed e=" + e.toString());
		}
		return url;
	}

	/**
	 * Add a channel to the market place
	 * 
	 * @param channelName
	 *            = self explanatory.
	 * @param tags
	 *            : tags for finding the channel.
	 * @param pkgList
	 *            : pkg names outlining the channel content.
	 * @param email
	 *            : email id of the person adding this channel.
	 * @param iconFilePath
	 *            : file path to icon png file.
	 * 
	 * @return json response : channel id of the channel added. null on failure
	 */
	public static String addChannel(String channelName, String tags, String pkgList, String email, String iconFilePath) {
		// Each channel upload needs a fresh upload URL. Without one, no request is built.
		String fqdn = getUploadURL();
		String response;

		if (fqdn == null) {
			return null;
		}

		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(fqdn);

		MultipartEntity reqEntity = new MultipartEntity();

		try {
			reqEntity.addPart("channel-name", new StringBody(channelName, "UTF-8", null));
			reqEntity.addPart("tags", new StringBody(tags, "UTF-8", null));
			reqEntity.addPart("email", new StringBody(email, "UTF-8", null));
			reqEntity.addPart("pkglist", new StringBody(pkgList, "UTF-8", null));
			reqEntity.addPart("file", new FileBody(new File(iconFilePath), "image/png"));
			httppost.setEntity(reqEntity);
			HttpResponse hr = httpclient.execute(httppost);
			BufferedReader in = new BufferedReader(new InputStreamReader(hr.getEntity().getContent()));

			String inputLine;
			StringBuilder res = new StringBuilder();

			// readLine drops line breaks, so the body is joined into one line before JSON parsing.
			// This is harmless for JSON, where newlines are only whitespace.
			while ((inputLine = in.readLine()) != null) {
				res.append(inputLine);
			}
			response = res.toString();
			JSONObject jo = new JSONObject(response);
			if (jo != null && jo.getBoolean("success")) {
				// Only the "channel" value is returned, not the whole response.
				response = jo.getString("channel");

			} else {
				response = null;
			}

		} catch (Exception e) {
			Log.d(TAG, e.toString());
			response = null;

		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return response;

	}

	/**
	 * Get all my channels given email id
	 * 
	 * @param email
	 *            = email id
	 * @return list of channels. null on failure
	 */
	public static String[] getMyChannels(String email) {

		String response;

		// The email is encoded because addresses may hold characters such as "+" or "@".
		String fqdn = AM_GET_MY_CHANNELS + URLEncoder.encode(email);
		HashMap<String, String> map = new HashMap<String, String>();

		try {
			response = util.getResponse(fqdn);

			JSONObject jo = new JSONObject(response);

			if (jo != null && jo.getBoolean("success")) {
				
				// Channels come as one string separated with \n
				response = jo.getString("channels");
				if (response != null) {
					// The argument is a regex for newline. Trailing empty entries are dropped, so
					// "a\nb\n" gives {"a","b"}, while an empty string gives {""}, not an empty
					// array.
					return response.split("\\n");
				} else {
					return null;
				}
			} else {
				return null;
			}

		} catch (Exception e) {
			Log.d(TAG, "Failed :" + fqdn + " E=" + e.toString());
			return null;
		}

	}
	
	

	/**
	 * Gets an array of channels matched using search term.
	 * 
	 * 
	 * @param searchTerm
	 *            term in the name of the channel.
	 * @return list of channels. NULL on failure
	 */
	public static String[] getChannels(String searchTerm) {

		String response;

		// The search term is appended as is, so callers must pass URL-safe text.
		String fqdn = AM_GET_CHANNELS + searchTerm;
		HashMap<String, String> map = new HashMap<String, String>();

		try {
			response = util.getResponse(fqdn);

			JSONObject jo = new JSONObject(response);

			if (jo != null && jo.getBoolean("success")) {
				
				// Channels come as one string separated with \n
				response = jo.getString("channels");
				if (response != null) {
					return response.split("\\n");
				} else {
					return null;
				}
			} else {
				return null;
			}

		} catch (Exception e) {
			Log.d(TAG, "Failed :" + fqdn + " E=" + e.toString());
			return null;
		}

	}

	/**
	 * Gets all package names contained in a channel.
	 * 
	 * @param cid
	 *            : channel id
	 * @return array of pkg names, null on failure
	 */
	public static String[] getChannelPkgList(String cid) {

		String response;

		// The cid is appended unencoded. Results split like getMyChannels, so an empty pkglist
		// yields {""}.
		String fqdn = AM_GET_CHANNEL_INFO + cid;
		HashMap<String, String> map = new HashMap<String, String>();

		try {
			response = util.getResponse(fqdn);

			JSONObject jo = new JSONObject(response);

			if (jo != null && jo.getBoolean("success")) {
				
				// Package names come as one string separated with \n
				response = jo.getString("pkglist");
				if (response != null) {
					return response.split("\\n");
				} else {
					return null;
				}
			} else {
				return null;
			}

		} catch (Exception e) {
			Log.d(TAG, "Failed :" + fqdn + " E=" + e.toString());
			return null;
		}

	}

}
