/*
 * Home screen activity that shows a row of installed apps followed by one row per web channel,
 * built from JSON lists kept in a local cache. onReady adds the installed-apps row as child 0 of
 * channelsContainer, then setup runs fetchChannelsData off the UI thread. That method refreshes
 * the cached files at most daily, or whenever retrySetup forces it, and restores the previous
 * copies if a required download fails. It then parses the channel list and hands it to
 * initWebChannelsUi, which builds one grid filler per channel on the UI thread. Download and
 * install events, received between onResume and onPause, are passed on to those grids. A broadcast
 * that changes the apps feature bits sets a static flag that onResume uses to rebuild the screen,
 * and ten quick back presses clear the cache and close the activity.
 */
package tv.teldelio.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirino.api.HCC;
import com.mirino.api.HDA;
import com.mirino.api.SystemPropertiesProxy;
import com.mirino.utils.AppSettingsApi;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.teldelio.home.dao.Download;
import tv.teldelio.home.data.ChannelBean;
import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.events.Event;
import tv.teldelio.home.utils.AffiliateHandler;
import tv.teldelio.home.utils.BackgroundUtils_;
import tv.teldelio.home.utils.Constants;
import tv.teldelio.home.utils.Utils;

@EActivity
public class TeldeLioMain extends Activity {
	/**
	 * Keeps channels in the order they appear in the downloaded JSON, which becomes the order of
	 * the rows; a repeated id replaces the bean but keeps its first position.
	 */
	Map<Integer, ChannelBean> mChannelsMap = new LinkedHashMap<Integer, ChannelBean>();
	/**
	 * Static and overwritten by each onCreate, so it refers to the most recently created instance.
	 */
	public static TeldeLioMain mTeldelioMainInstance;

	@ViewById
	LinearLayout channelsContainer;

	@ViewById
	RelativeLayout rlChannelRowsLoading;

	@ViewById
	RelativeLayout rlNoInternetError;

	@Bean(InstalledAppsGrid.class)
	AppGridFiller installedAppsGridFiller;

	@Pref
	MyPrefs_ mPrefs;

	private static final String TAG = "bluestacksHome";
	/**
	 * When non-null, fetchAndSaveJson tries this base as its second source; null skips that step.
	 */
	public static String BASE_URL = null;

	private Context mContext;
	private GestureDetector gesturedetector;
	private static final boolean DBG = false;
	/**
	 * One grid filler per APPS or MEDIA channel, keyed by channel id; stays null until
	 * initWebChannelsUi first sees a non-empty channel map, which the event handlers,
	 * showNetworkError and onDestroy depend on.
	 */
	Map<Integer, AppGridFiller> mChannelGrids;
	/**
	 * Time of the last counted back press, with -1 meaning no run of presses is in progress;
	 * together with nQuickBackPresses it drives the ten-press cache clear in onKeyUp.
	 */
	long lastBackKeyPressed = -1;
	int nQuickBackPresses = 0;

	/**
	 * Set by retrySetup to skip the daily check in fetchChannelsData, which clears it as soon as a
	 * download starts, so the force applies to one fetch even if that fetch fails.
	 */
	private boolean mForceFetchFromWeb = false;

	/**
	 * Static copy of the apps feature bits, re-read in onCreate, fillChannelRows and the refresh
	 * receiver; the receiver compares the old and new values.
	 */
	private static int mAppsFeatures = 0;
	/**
	 * Static flag set by the receiver and consumed by onResume, which rebuilds the screen when it
	 * is true.
	 */
	private static boolean UIChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getApplicationContext();
		mTeldelioMainInstance = this;
		setContentView(R.layout.main);
		// Read from a system property, defaulting to false when it is unset.
		Utils.testPromotion = SystemPropertiesProxy.getBoolean(mContext, "bst.config.testpromotion", false);
		gesturedetector = new GestureDetector(new myGestureListener());

		Utils.enableChartApp(this);

		// register the downloads notifications
		DownloadStatusNotifier.startNotifierService(mContext);
		UpdatesChecker.startServiceDelayed(mContext);
		// Unregistered in onDestroy; the receiver only records the new feature bits and leaves the
		// rebuild to onResume.
		registerReceiver(refreshAppsFeatures, new IntentFilter("com.mirino.REFRESH_APPSFEATURES"));
		mAppsFeatures = Constants.getAppsFeaturesBit(getApplicationContext());

		// bit 1: themed background
		if((mAppsFeatures & HCC.BST_USE_GAMEMANAGER_THEME) != 0) {
			findViewById(R.id.rlTopContainer).setBackgroundColor(getResources().getColor(R.color.gmThemeBackground));
		}
	}

	private void checkForRedirectUrl() {
		BackgroundUtils_.getInstance_(getApplicationContext()).checkForRedirectUrl();
	}

	@AfterViews
	public void onReady() {
		// The installed-apps row is added first so it becomes child 0 of channelsContainer;
		// initWebChannelsUi and showNetworkError remove only the children after it.
		fillChannelRows(installedAppsGridFiller);
		setLoadingChannelsProgressBarVisibile(true);
		// Runs in the background, so the loading panel stays visible until refreshWebChannelsUi or
		// showNetworkError hides it.
		setup();
		BackgroundUtils_.getInstance_(getApplicationContext()).checkForVersionUpdate(mContext);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Views get the event first, but when a detector exists its result replaces theirs as the
		// return value, so fling detection sees every touch whatever the views consumed.
		boolean ret = super.dispatchTouchEvent(ev);
		if (gesturedetector != null) {
			ret = gesturedetector.onTouchEvent(ev);
		}
		return ret;
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "OnResume Called");
		super.onResume();
		// The screen is rebuilt only after the receiver saw one of the two lowest feature bits
		// change.
		if (UIChanged) {
			if ((mAppsFeatures & HCC.BST_USE_GAMEMANAGER_THEME) != 0) {
				findViewById(R.id.rlTopContainer).setBackgroundColor(getResources().getColor(R.color.gmThemeBackground));
			} else {
				findViewById(R.id.rlTopContainer).setBackgroundColor(getResources().getColor(R.color.gmThemeBackgroundDefault));
			}
			// Passing true marks the cache dirty without finishing the activity.
			markCacheDirty(true);
			// Removes every row, including the installed-apps row, because onReady adds that row
			// again as child 0.
			channelsContainer.removeAllViews();
			onReady();
			UIChanged = false;
		}


		// Paired with the unregister in onPause, so the onEventMainThread handlers receive events
		// only while the activity is in the foreground.
		EventBus.getDefault().register(this);

		// Refresh the app grid in onResume.
		installedAppsGridFiller.refresh();
		Log.i(TAG, "OnResume Returning");
	}

	@Background
	protected void setup() {
		Log.i(TAG, "Time before calling fetchChannelsData : " + new Date(System.currentTimeMillis()));

		// Any exception escaping fetchChannelsData switches the screen to the network error panel
		// and ends the set-up.
		try {
			fetchChannelsData();
		} catch (Exception e) {
			Log.e(TAG, "Failed to fetch channels data.");
			e.printStackTrace();
			showNetworkError();
			return;
		}
		Log.i(TAG, "Time after calling fetchChannelsData : " + new Date(System.currentTimeMillis()));
	}

	/**
	 * Shows the loading panel again and forces the next fetchChannelsData to download even if the
	 * daily interval has not passed.
	 */
	public void retrySetup(View v) {
		rlChannelRowsLoading.setVisibility(View.VISIBLE);
		rlNoInternetError.setVisibility(View.GONE);
		// retry bit
		mForceFetchFromWeb = true;
		Log.d("TeldeLioMain", "retrySetup Called");
		setup();
	}

	@UiThread
	protected void showNetworkError() {
		rlChannelRowsLoading.setVisibility(View.GONE);
		rlNoInternetError.setVisibility(View.VISIBLE);
		try {
			// Removes the channel rows after the installed-apps row; when no channel data was
			// loaded, mChannelGrids is null and the call throws, which is only logged.
			channelsContainer.removeViews(1, mChannelGrids.size());
		} catch (Exception e){
			Log.d(TAG,"Error in removing views (perhaps not loaded till now) :: ",e);
		}
	}

	/**
	 * The five cache files refreshed by fetchChannelsData; each has a name.old copy holding the
	 * files of the last download sequence that finished without an exception.
	 */
	private String[] jsons = {"channel_names.json", "channel_apps.json", "top_apps.json", "country_top_apps.json", "magazine_offers.json" };

	/**
	 * Called only after the whole download sequence finishes without an exception, so the .old
	 * copies are replaced only by a completed fetch.
	 */
	private void backupJson() {
		for (int i = 0; i < jsons.length; i++) {
			File f = new File(Utils.getCacheFolder(getApplicationContext()), jsons[i]);
			File f2 = new File(Utils.getCacheFolder(getApplicationContext()), jsons[i] + ".old");
			Utils.copyFile(f, f2);
		}
	}

	/**
	 * Restores the copies saved by backupJson after a failed download, replacing files that
	 * removeJsons deleted or that a partial download wrote.
	 */
	private void rollbackJson() {
		for (int i = 0; i < jsons.length; i++) {
			File f = new File(Utils.getCacheFolder(getApplicationContext()), jsons[i] + ".old");
			File f2 = new File(Utils.getCacheFolder(getApplicationContext()), jsons[i]);
			Utils.copyFile(f, f2);
		}
	}

	/**
	 * Deletes the current cache files before a download, so a file that no source provides is not
	 * left over from an earlier fetch.
	 */
	private void removeJsons() {
		for (int i = 0; i < jsons.length; i++) {
			File f = new File(Utils.getCacheFolder(getApplicationContext()), jsons[i]);
			f.delete();
		}
	}

	protected void fetchChannelsData() {
		// Downloads only when connected and either forced or the daily interval since
		// channelsLastUpdate has passed; otherwise the cached files are used as they are.
		if (Utils.isNetworkConnected(getApplicationContext()) && (mForceFetchFromWeb || Utils.updateRequired(mPrefs.channelsLastUpdate().get(), Utils.UpdateFreq.DAILY))) {
			Log.d(TAG, "Network is connected. Force: " + mForceFetchFromWeb);
			mForceFetchFromWeb = false;
			try {
				Log.i(TAG, "removing jsons");
				removeJsons();
				// get channel names and apps json
				fetchAndSaveChannelsNameJson();
				fetchAndSaveChannelDataJson();
				fetchAndSaveTopChannelDataJson();
				fetchAndSaveCountryTopChannelDataJson();
				fetchAndSaveOfferAppsJson();
				Log.i(TAG, "back up jsons");
				backupJson();
				// Stamped only on success, so after a rollback the daily check still asks for a
				// fetch on the next set-up.
				updateLatestJsonDownloadTimeInSharedPref();
			} catch (Exception e) {
				Log.i(TAG, "rollback jsons");
				rollbackJson();
				Log.i(TAG, "exception while downloading jsons, will retry next time");
			}
		}

		// Read from the cache in every case, so a skipped or failed download falls back to the
		// files of the last successful one.
		String sChannelsJson = Utils.readCachedFile(getApplicationContext(), "channel_names.json");
		String sChannelsAppsJson = Utils.readCachedFile(getApplicationContext(), "channel_apps.json");

		// Only these two files are needed to build the rows; an empty or missing one shows the
		// network error.
		if (Strings.isNullOrEmpty(sChannelsJson) || Strings.isNullOrEmpty(sChannelsAppsJson)) {
			Log.e(TAG, "Could not fetch channels names from disk or network");
			showNetworkError();
			return;
		}

		// Parsing fills mChannelsMap on this background thread; initWebChannelsUi then reads it on
		// the UI thread.
		parseChannelNamesJson(sChannelsJson);
		initWebChannelsUi();
	}

	private void parseChannelNamesJson(String sChannelsJson) {
		try {
			JSONArray channelsJsonArray = new JSONArray(sChannelsJson);
			// Cleared only after the text parses as an array, so invalid JSON leaves the previous
			// channels in place; an error in a later element keeps the channels read before it.
			mChannelsMap.clear();
			JSONObject channelJson;
			for (int i = 0; i < channelsJsonArray.length(); ++i) {
				channelJson = channelsJsonArray.getJSONObject(i);
				ChannelBean channel = new ChannelBean(channelJson);
				// The channel with this special id from Constants is kept only when Utils reports
				// its app as installed.
				if (channel.id == Constants.MYBLUESTACKS_CHANNEL_ID) {
					// Do not show MyBlueStacks if it is not installed
					if (!Utils.isMyBluestacksInstalled(mContext)) {
						continue;
					}
				}
				mChannelsMap.put(channel.id, channel);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing channel names JSON", e);
		}

	}

	/**
	 * Forwards download progress to each web apps grid; media grids and the installed-apps grid
	 * are not updated here.
	 */
	public void onEventMainThread(Event.DownloadProgressEvent event) {
		Download download = event.download;
		if (download == null) {
			Log.d(TAG, "Download found null");
			return;
		}
		// Channel grids exist only once channel data has been loaded
		if (mChannelGrids == null) {
			return;
		}
		for (int id : mChannelGrids.keySet()) {
			AppGridFiller gridFiller = mChannelGrids.get(id);
			if (gridFiller instanceof WebChannelAppsGrid) {
				((WebChannelAppsGrid) gridFiller).updateProgressOnHomeScreen(event);
			}
		}
	}

	/**
	 * Forwards download completion the same way as progress, only to web apps grids.
	 */
	public void onEventMainThread(Event.DownloadCompleteEvent event) {
		Download download = event.download;
		if (download == null) {
			Log.d(TAG, "Download found null");
			return;
		}
		// Channel grids exist only once channel data has been loaded
		if (mChannelGrids == null) {
			return;
		}
		for (int id : mChannelGrids.keySet()) {
			AppGridFiller gridFiller = mChannelGrids.get(id);
			if (gridFiller instanceof WebChannelAppsGrid) {
				((WebChannelAppsGrid) gridFiller).updateCompletedOnHomescreen(event);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@UiThread
	protected void initWebChannelsUi() {

		// With an empty map the old rows and grids stay as they are, and the loop below adds
		// nothing.
		if (!mChannelsMap.isEmpty()) {
			// A retry builds the rows again: the channel rows of the earlier set-up (after index 0) go.
			channelsContainer.removeViews(1, channelsContainer.getChildCount() - 1);
			// Rebuilt on each non-empty load, so grids from an earlier load are dropped and only
			// the new ones get rows.
			mChannelGrids = new LinkedHashMap<Integer, AppGridFiller>(mChannelsMap.size());
		}

		for (Integer channelId : mChannelsMap.keySet()) {
			ChannelBean channel = mChannelsMap.get(channelId);
			AppGridFiller grid = null;
			switch (channel.type) {
			case APPS:
				grid = WebChannelAppsGrid_.getInstance_(getApplicationContext());
				break;
			case MEDIA:
				grid = MediaChannelAppsGrid_.getInstance_(getApplicationContext());
				break;
			default:
				// No row for other types (the installed apps have row 0).
				continue;
			}
			// The channel is set before fillChannelRows gives the grid its row and calls refresh.
			grid.setChannel(channel);
			mChannelGrids.put(channelId, grid);
		}

		refreshWebChannelsUi();
	}

	private void refreshWebChannelsUi() {
		// With no grids the loading panel stays visible.
		if (mChannelGrids == null || mChannelGrids.size() == 0) {
			return;
		}
		setLoadingChannelsProgressBarVisibile(false);
		for (Integer channelId : mChannelGrids.keySet()) {
			AppGridFiller grid = mChannelGrids.get(channelId);
			fillChannelRows(grid);
		}
	}

	/**
	 * Tries up to three sources in order and returns the first JSON text that is written to the
	 * cache: the settings API call, skipped when a redirect prefix path is stored; the static
	 * BASE_URL when set; then the channel data URLs, first with the last flag false and then true.
	 * It throws when that last source returns nothing or the cache write fails.
	 */
	private String fetchAndSaveJson(String file) throws Exception {
		String jsonString;
		boolean isRedirected = false;
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// Read from the MyPrefs shared preferences file; checkForRedirectUrl runs before the first
		// fetch of each download sequence.
		String redirectPath = preferences.getString("REDIRECT_URL_PREFIX_PATH", null);
		if (redirectPath != null) {
			isRedirected = true;
		}

		if (!isRedirected) {
			Map<String, String> userInfo = HDA.getUserData(mContext);
			try {
				AppSettingsApi apiCall = new AppSettingsApi();
				// Country defaults to US and is upper-cased; the user agent has the form
				// name/version/guid followed by gzip; the CDN choice comes from the apps feature
				// bits.
				jsonString = apiCall.setCountry(SystemPropertiesProxy.get(mContext, "bst.config.country", "US").toUpperCase())
						.setProductVersion(SystemPropertiesProxy.get(mContext, "bst.config.version"))
						.setOem(SystemPropertiesProxy.get(mContext, "bst.config.oem"))
						.setUseChinaCdn((Constants.getAppsFeaturesBit(mContext) & HCC.BST_USE_CHINESE_CDN) != 0)
						.setGlMode(SystemPropertiesProxy.get(mContext, "bst.config.GlMode", "-1").equals("1"))
						.setGuid(SystemPropertiesProxy.get(mContext, "bst.config.guid", "teldelio0-0000-0000-0000-teldelio00000"))
						.setEmail(userInfo.get("email"))
						.setUserAgent(String.format("%s/%s/%s gzip", "BlueStacks",
								SystemPropertiesProxy.get(mContext, "bst.config.version"),
								SystemPropertiesProxy.get(mContext, "bst.config.guid", "teldelio0-0000-0000-0000-teldelio00000")))
						.setLocale(mContext.getResources().getConfiguration().locale.getLanguage())
						.setFile(file)
						.execute();
				Log.i(TAG, file + " " + (jsonString == null ? 0 : jsonString.length()));
				// A null result or a failed cache write falls through to the next source instead
				// of failing.
				if (jsonString != null) {
					boolean ret = Utils.writeFileToCache(getApplicationContext(), file, jsonString);
					if (ret) {
						return jsonString;
					}
				}
			} catch (HttpRequest.HttpRequestException hre) {
				// Only HTTP request errors are swallowed here; other exceptions from the API call
				// propagate to fetchChannelsData and trigger its rollback.
				hre.printStackTrace();
			}
		}

		if (BASE_URL != null) {
			jsonString = Utils.downloadJson(mContext, file, Arrays.asList(new String[]{BASE_URL}));
			if (!Strings.isNullOrEmpty(jsonString)) {
				boolean ret = Utils.writeFileToCache(getApplicationContext(), file, jsonString);
				if (ret) {
					return jsonString;
				}
			}
		}

		// The last argument picks between two URL lists; the second list is tried only when the
		// first yields empty text.
		List<String> urls = Constants.getChannelDataUrl(mPrefs, getApplicationContext(), "", false);
		jsonString = Utils.downloadJson(mContext, file, urls);

		if (Strings.isNullOrEmpty(jsonString)) {
			urls = Constants.getChannelDataUrl(mPrefs, getApplicationContext(), "", true);
			jsonString = Utils.downloadJson(mContext, file, urls);
			if (Strings.isNullOrEmpty(jsonString)) {
				Log.i(TAG, "jsonString not found, returning " + file);
				throw new Exception();
			}
		}

		boolean ret = Utils.writeFileToCache(getApplicationContext(), file, jsonString);
		if (!ret) {
			throw new Exception();
		}
		return jsonString;
	}

	private void updateLatestJsonDownloadTimeInSharedPref() {
		// Uses apply, so the timestamp is written asynchronously.
		mPrefs.edit().channelsLastUpdate().put(System.currentTimeMillis()).apply();
	}

	private String fetchAndSaveChannelsNameJson() throws Exception {
		Log.i(TAG, "going to check for redirect url");
		// Runs before the first fetchAndSaveJson of a download sequence, which reads the redirect
		// path from preferences.
		checkForRedirectUrl();
		return fetchAndSaveJson("channel_names.json");
	}

	private String fetchAndSaveChannelDataJson() throws Exception {
		String jsonString = fetchAndSaveJson("channel_apps.json");
		// Offers are merged in unless the affiliate-disable bit is set; the merged text is cached
		// again and returned.
		if((mAppsFeatures & HCC.BST_DISABLE_AFFILIATE) == 0) {
			// Pass the json to AffiliateHandler.
			Log.d("affiliate", "Oem is one of bluestacks or gamemanager. Will show offers");
			jsonString = AffiliateHandler.addOfferToJson(jsonString, mContext);
			// Write the new json to cache
			Utils.writeFileToCache(getApplicationContext(), "channel_apps.json", jsonString);
		}
		return jsonString;
	}

	private String fetchAndSaveTopChannelDataJson() {
		String jsonString = null;
		try {
			// Errors are logged and give null, so a missing top apps file never stops the
			// sequence.
			jsonString = fetchAndSaveJson("top_apps.json");
		} catch (Exception e) {
			Log.i(TAG, "Top channel apps not found");
		}
		return jsonString;
	}

	private String fetchAndSaveCountryTopChannelDataJson() {
		try {
			// Saves to country_top_apps.json through BackgroundUtils; the method returns null in
			// every case.
			BackgroundUtils_.getInstance_(getApplicationContext()).downloadJson("http://cloud.example/affiliate/GetTopCharts", "country_top_apps.json");
		} catch (Exception e) {
			Log.i(TAG, "Country top channel apps not found");
		}
		return null;
	}

	private String fetchAndSaveOfferAppsJson() {
		String jsonString = null;
		if((mAppsFeatures & 0x20) != 0) {
			// Magazine offers are disabled by the apps features bits.
			return jsonString;
		}

		try {
			// Only non-empty text is cached; failures are logged and return null without stopping
			// the sequence.
			jsonString = Utils.downloadJson(mContext, Constants.getPromotionUrl());
			if (!Strings.isNullOrEmpty(jsonString)) {
				Utils.writeFileToCache(getApplicationContext(), "magazine_offers.json", jsonString);
				Log.i(TAG, "magazine_offers.json downloaded.");
			}
		} catch (Exception e) {
			Log.i(TAG, "error while downloading magazine offers json");
			e.printStackTrace();
			jsonString = null;
		}

		return jsonString;
	}

	private void fillChannelRows(final AppGridFiller grid) {
		// Re-read for each row, so a row built after the receiver changed the bits uses the new
		// theme.
		mAppsFeatures = Constants.getAppsFeaturesBit(getApplicationContext());

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with the container as parent for layout parameters but not attached; addView
		// below appends it, so rows appear in call order.
		View row = inflater.inflate(grid.getRowViewId(), channelsContainer, false);
		ImageView ivAllApps = (ImageView) row.findViewById(R.id.iv_more_apps);
		if((mAppsFeatures & HCC.BST_USE_GAMEMANAGER_THEME) != 0) {
			if(ivAllApps != null) {
				StateListDrawable drawable = new StateListDrawable();
				// The pressed state is added before the empty default state, because
				// StateListDrawable uses the first entry that matches and the empty set matches
				// any state.
				drawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.add_click));
				drawable.addState(new int[0], getResources().getDrawable(R.drawable.add));
				ivAllApps.setImageDrawable(drawable);
			}
		} else {
			ivAllApps.setImageDrawable(getResources().getDrawable(R.drawable.plus3));
		}
		channelsContainer.addView(row);
		TextView titleView = (TextView) row.findViewById(R.id.channelLabel);
		View emptyView = row.findViewById(R.id.emmptyView);
		// Row, title and empty view are handed to the grid before refresh, which fills them.
		grid.setChannelRow(row);
		grid.setTitleView(titleView);
		grid.setEmptyView(emptyView);
		grid.refresh();
	}


	/**
	 * Any app install refreshes the installed-apps row while the activity is registered.
	 */
	public void onEventMainThread(Event.AppInstallEvent event) {
		installedAppsGridFiller.refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver in onCreate.
		unregisterReceiver(refreshAppsFeatures);
		EventBus.getDefault().unregister(this);
		// Channel grids exist only once channel data has been loaded
		if (mChannelGrids == null) {
			return;
		}
		// Each web apps grid is also unregistered from the default EventBus.
		for (int id : mChannelGrids.keySet()) {
			AppGridFiller gridFiller = mChannelGrids.get(id);
			if (gridFiller instanceof WebChannelAppsGrid) {
				EventBus.getDefault().unregister(gridFiller);
			}
		}
	}

	@UiThread
	protected void setLoadingChannelsProgressBarVisibile(boolean show) {
		rlChannelRowsLoading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	// Gesture Detection
	public class myGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent event) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float x1 = e1.getX();
			float y1 = e1.getY();
			float x2 = e2.getX();
			float y2 = e2.getY();
			// A horizontal right-to-left swipe opens the full list of installed apps
			if ((x1 - x2) >= 200
					&& (Math.abs(y1 - y2) <= 70)
					&& (Math.abs(velocityX) > 150)) {
				// For example, a move from x 600 to 350 with 40 of vertical drift at 900 per
				// second qualifies, while a 190-pixel move does not; the grid opens as a new task.
				AllAppsFullGrid_
						.intent(mContext)
						.channelName(
								mContext.getResources().getString(
										R.string.played_apps))
						.channelType(ChannelBean.ChannelType.INSTALLED)
						.flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
				overridePendingTransition(R.anim.slideinfromright,
						R.anim.slideout_left);

			}
			return false;
		}
	};

	BroadcastReceiver refreshAppsFeatures = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int oldAppsFeatures = mAppsFeatures;
			mAppsFeatures = Constants.getAppsFeaturesBit(getApplicationContext());
			int xor = oldAppsFeatures ^ mAppsFeatures;
			// Only the two lowest bits count: old 1 and new 3 give xor 2, so UIChanged is true,
			// while a change in any higher bit alone gives false.
			UIChanged = ((xor & 2) != 0 ||
					(xor & 1) != 0);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming BACK and MENU on key down keeps the default handling from acting on them;
		// onKeyUp handles BACK itself.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			long currentTime = System.currentTimeMillis();
			// A press counts when it starts a run or follows the previous counted press within 300
			// ms; a slower press resets the run and is itself not counted, so the next press
			// starts again at one.
			if ((lastBackKeyPressed == -1) || (currentTime - lastBackKeyPressed < 300)) {
				// Quick back button press
				nQuickBackPresses++;
				lastBackKeyPressed = currentTime;
			} else {
				resetBackPressCount();
			}

			// 10 quick presses to start the cache clear process
			if (nQuickBackPresses == 10) {
				// On the tenth counted press, for example ten presses each under 300 ms apart, the
				// run resets and markCacheDirty is called without arguments, which finishes the
				// activity.
				resetBackPressCount();
				// Toast a message informing cache clearing has started
				Toast.makeText(getApplicationContext(), R.string.clearing_cache,Toast.LENGTH_SHORT).show();
				markCacheDirty();
			}
			// Prevent handling the keyUp event further.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Background
	public void markCacheDirty(boolean... notFinishActivity) {
		Utils.markCacheDirty(getApplicationContext(), mPrefs);
		if(notFinishActivity.length == 0){
			finishActivity();
		} else if(notFinishActivity.length == 1 && !notFinishActivity[0]) {
			finishActivity();
		}
	}

	@UiThread
	void finishActivity() {
		// Runs on the UI thread because markCacheDirty calls it from a background thread.
		finish();
	}

	@UiThread
	void resetBackPressCount() {
		nQuickBackPresses = 0;
		lastBackKeyPressed = -1;
	}
}
