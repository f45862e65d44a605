/*
 * Wraps android.os.SystemProperties, loaded through the context's class loader and called by
 * reflection, so callers get plain strings and booleans. Any lookup or call failure in get is
 * logged at debug level and turned into the default. getBoolean builds on get and maps common
 * yes/no spellings, and set only logs its failures.
 */
package com.mirino.api;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads and writes Android system properties (android.os.SystemProperties, reached by reflection).
 * A missing key gives the default, or "" when none is given; never null.
 */
public class SystemPropertiesProxy {

	private static final String TAG = L.TAG + "SystemPropertiesProxy";

	public static String get(Context context, String key) {
		return get(context, key, "");
	}

	public static String get(Context context, String key, String def) {
		try {
			Class<?> sp = context.getClassLoader().loadClass("android.os.SystemProperties");
			Method get = sp.getMethod("get", String.class, String.class);
			String value = (String) get.invoke(null, key, def);
			// A null default becomes "" both here and on failure, so callers can test isEmpty
			// without a null check.
			return value == null ? (def == null ? "" : def) : value;
		} catch (Exception e) {
			Log.d(TAG, "get " + key + " failed: " + e);
			return def == null ? "" : def;
		}
	}

	public static boolean getBoolean(Context context, String key, boolean def) {
		String value = get(context, key, "");
		// Empty means unset here, because get was given "" as its default. For example, an unset
		// key with def true gives true.
		if (value.isEmpty()) {
			return def;
		}
		if (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("y")
				|| value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on")) {
			return true;
		}
		if (value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("n")
				|| value.equalsIgnoreCase("no") || value.equalsIgnoreCase("off")) {
			return false;
		}
		// Any other text, such as "maybe", falls back to def.
		return def;
	}

	public static void set(Context context, String key, String value) {
		try {
			Class<?> sp = context.getClassLoader().loadClass("android.os.SystemProperties");
			// A failed write is only logged, so the caller gets no signal that the property was
			// left unchanged.
			sp.getMethod("set", String.class, String.class).invoke(null, key, value);
		} catch (Exception e) {
			Log.d(TAG, "set " + key + " failed: " + e);
		}
	}
}
