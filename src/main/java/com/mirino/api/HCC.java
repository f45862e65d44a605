package com.mirino.api;

import android.content.Context;
import android.util.Log;

/**
 * Sends commands to the local bstandroid HTTP server, whose port is read from
 * the bst.config.bstandroidport property.
 **/
public class HCC {

	private static final String DEFAULT_HTTPD_LISTENER_PORT = "9999";

	/**
	 * Each flag is a distinct single bit, so several can be ORed into one int and tested with &.
	 * New flags must not reuse a bit. 0x20 and 0x8000 are not assigned here.
	 */
	public static final int BST_DISABLE_ARMTIPS = 0x00080000;
	public static final int BST_DISABLE_P2DM = 0x00040000;
	public static final int BST_SENDLETSGOS2PCLICKREPORT = 0x00020000;
	public static final int BST_HIDE_HOMEAPPNEWLOADER = 0x00010000;
	public static final int BST_HIDE_S2P_SEARCH_BAIDU_IN_HOMEAPPNEW = 0x00200000;
	public static final int BST_DISABLE_S2P = 0x00100000;
	public static final int BST_USE_GAMEMANAGER_THEME = 0x00000001;
	public static final int BST_DISABLE_AFFILIATE = 0x00000002;

	public static final int BST_DO_NOT_SHOW_S2P = 0x00000004;
	public static final int BST_DO_NOT_SHOW_BST_STORE = 0x00000008;

	public static final int BST_DO_NOT_SHOW_BST_GPS = 0x00000010;

	public static final int BST_DO_NOT_SHOW_BST_SEARCH_APP = 0x00000040;
	public static final int BST_DO_NOT_SHOW_THIRD_PARTY_APP_STORES = 0x00000080;
	public static final int BST_DO_NOT_SHOW_HELP_APP = 0x00000100;
	public static final int BST_USE_CHINESE_CDN = 0x00004000;

	public static final int BST_DISABLE_APP_STORE_SEARCH_BUTTON = 0x00000400;
	public static final int BST_DISABLE_APP_STORE_SEARCH_API = 0x00000200;
	public static final int BST_DISABLE_BUNDLE_APPS_UPDATE = 0x00001000;
	
	public static final int BST_SKIP_APPS_STORE_NAME = 0x00002000;
	public static final int BST_SKIP_S2P_WHILE_LAUNCHING_APP = 0x00000800;

	public static String NOTIFICATION_START_APP = "com.mirino.action.START_APP";
	/**
	 * Custom orientation codes 11 to 14. They must stay distinct from each other.
	 */
	public static int SCREEN_ORIENTATION_BST_PORTRAIT = 11;
	public static int SCREEN_ORIENTATION_BST_LANDSCAPE = 12;
	public static int SCREEN_ORIENTATION_BST_PORTRAIT_FULL = 13;
	public static int SCREEN_ORIENTATION_BST_LANDSCAPE_SMALL = 14;

	public static String NOTIFICATION_CRASH = "com.mirino.action.CRASH_NOTIFICATION";

	public static String ACTION_INSTALL_APP = "com.mirino.action.BST_INSTALL_APP";
	public static String ACTION_FILE_DROP = "com.mirino.action.FILE_DROPPED";

	// bstandroid server address
	public static String URL = "http://127.0.0.1";

	public static String TAG = L.TAG + "HCC";

	/**
	 * Sets the app mode by requesting "/" + app_mode on the local server.
	 */

	public static void setAppMode(Context context, String app_mode) {

		// The port is read on every call, so a changed property takes effect on the next request.
		String port = SystemPropertiesProxy.get(context, "bst.config.bstandroidport", DEFAULT_HTTPD_LISTENER_PORT);
		String serverUrl = URL + ":" + port;

		String server_url = serverUrl + "/";

		String MOD_URL = server_url + app_mode;

		try {
			// The reply is ignored and errors are only logged. The caller cannot tell whether the
			// mode changed.
			util.getResponse(MOD_URL);

		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	/**
	 * Launches an app through the local server.
	 * 
	 * <ul>
	 * <li>pkg => pkg name of the app
	 * <li>activity => activity to launch
	 * </ul>
	 */

	public static void runex(Context context, String pkg, String activity) {

		String port = SystemPropertiesProxy.get(context, "bst.config.bstandroidport", DEFAULT_HTTPD_LISTENER_PORT);
		String serverUrl = URL + ":" + port;

		String serverRootUrl = serverUrl + "/";

		String RUNEX_URL = serverUrl + "/runex";

		try {

			util.getResponse(RUNEX_URL + "+" + pkg + "/" + activity);

		} catch (Exception e) {

			Log.d(TAG, e.toString());
		}
	}
}
