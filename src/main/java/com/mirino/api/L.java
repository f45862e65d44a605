package com.mirino.api;

import java.util.Map;

/**
 * Values shared by the com.mirino helpers: the log tag prefix, the device GUID sent with OP
 * calls, and the configuration last read by AM.getConfig.
 */
public class L {
	public static String TAG = "mirino-";
	public static String GUID;
	public static Map<String, String> Config;
}
