/*
 * Gathers shared constants (stats and offer endpoint URLs, click-action values, a log tag,
 * shortcut preference names) and three stateless static helpers that read device information. One
 * helper reads a serial number from a fixed sysfs file. One parses a feature bitmask from a system
 * property. One returns the Wi-Fi MAC address or a placeholder.
 */
package com.solvero.launcher3.custom;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mirino.api.SystemPropertiesProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class Constant {
	/**
	 * The stats and offers endpoint URLs below are all built on this base.
	 */
	private static final String BLUESTACKS_CLOUD_BASE =
			"https://vendor-cloud.example";

	private static final String BLUESTACKS_CLOUD_APPSPOT_COM = "vendor-cloud.example";

	public static final String APPS_FILE = "APPS.json";
	public static final String CC_GP_WEB_APP_CHANNEL_CLICK_STATS =
			BLUESTACKS_CLOUD_BASE + "/stats/gpwebappchannelclickstats";

	public static final String SEARCH_CLICK_STATS =
			BLUESTACKS_CLOUD_BASE + "/stats/searchclickstats";

	public static final String TOP_PKG_URL =
			BLUESTACKS_CLOUD_BASE + "/affiliate/GetOffers?source=torque";

	public static final String SEARCH_CLICK_ACTION_STORE_BUTTON_CLICKED = "app_store";
	public static final String SEARCH_CLICK_ACTION_APP_ICON_CLICKED = "app_click";

	public static final String APP_PACKAGE_NAME = "";
	public static final String HTTP_POST_THROUGH_AGENT_URL = "http://10.0.2.2:2861/PostHttpUrl";
    public static final String TAG = "TorqueLauncher";
    public static final String SHORTCUT_SHARED_PREF_KEY =
            "com.solvero.launcher3.pref.shortcut";
    public static final String KEY_DUMMY_SHORTCUT = "dummyshortcut";
    public static final String KEY = "create_shortcut_";

    /**
     * Returns null when the file is missing, when it is empty, or when reading fails, because
     * serial starts as null and read errors are ignored.
     */
    public static String getSerialNumber() {
        String serialPath = "/sys/devices/platform/rk29xxnand/serial_number";
        File serialFile = new File(serialPath);
        String serial = null;
        if (!serialFile.exists()) {
           return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(serialFile));
            serial = reader.readLine();
            reader.close();
        } catch (Exception e) {

        }
        return serial;
    }

    public static int getAppsFeaturesBit(Context context) {
        // The property defaults to "0"; a non-numeric value makes parseInt throw
        // NumberFormatException, which is not caught here.
        return Integer.parseInt(SystemPropertiesProxy.get(context, "bst.config.appsfeatures", "0"));
    }

    /**
     * Returns "NO_WIFI" when there is no connection info or no MAC address, so the result is never
     * null or empty.
     */
    public static String getMacAdress(Context context) {
        WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress = "";
        if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
            macAddress = wifiInfo.getMacAddress();
        } else {
            macAddress = "NO_WIFI";
        }
        return macAddress;
    }
}
