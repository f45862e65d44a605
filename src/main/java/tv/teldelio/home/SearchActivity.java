/*
 * Lets the user type a search term and shows matching apps in a grid: installed launcher apps, web
 * apps read from cached JSON files, and results fetched from app stores on demand. onCreate loads
 * installed apps on the UI thread, loads web apps on a background thread, and binds a
 * silent-install service whose hidden-app list filters results; onReady wires the text watcher,
 * key listener and store buttons. Each keystroke rebuilds mFilteredApps through refreshSearchGrid,
 * and the adapter reads that list directly. A click on a result is routed by looking its package
 * up in three maps. onResume loads the store list in the background; the search button then runs
 * per-store queries on threads, and their results merge back on the main thread.
 */
package tv.teldelio.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirino.aidl.ISilentService;
import com.mirino.api.HCC;
import com.mirino.utils.GoogleMarketHelper;
import com.mirino.utils.Misc;
import com.mirino.utils.S2PHelper;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.teldelio.home.data.AppStore;
import tv.teldelio.home.data.InstalledApp;
import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.data.SearchApp;
import tv.teldelio.home.data.WebApp;
import tv.teldelio.home.utils.BackgroundUtils_;
import tv.teldelio.home.utils.Constants;
import tv.teldelio.home.utils.UIUtils;
import tv.teldelio.home.utils.Utils;

@EActivity
public class SearchActivity extends Activity {

	public static final boolean DBG = false;

	private static final String TAG = "bluestacksHome";

	/**
	 * Set to the most recently created instance in onCreate and returned by getInstance.
	 */
	private static SearchActivity searchactivity;
	/**
	 * Static, so the screen is measured once per process by getMaxAllowedColumns, and every later
	 * instance reuses the value.
	 */
	private static int mScreenWidth = -1; // lazy initialization
	/**
	 * Maps each store-search button id to the package its ACTION_VIEW intent targets. The click
	 * listener, the text watcher and the Enter fallback all iterate this map. HashMap iteration
	 * order is unspecified, so the Enter fallback may try the buttons in any order.
	 */
	private static HashMap<Integer, String> SEARCH_BUTTONS_MAP =
			new HashMap<Integer, String>();

	static{
		SEARCH_BUTTONS_MAP.put(R.id.searchPlay, "com.android.vending");
		SEARCH_BUTTONS_MAP.put(R.id.searchThreeSixty, "com.qihoo.gameunion");
		SEARCH_BUTTONS_MAP.put(R.id.searchBaidu, "com.baidu.appsearch");
	}

	@ViewById(R.id.searchResultGrid)
	GridView searchGridView;

	@ViewById(R.id.searchBox)
	EditText searchTextView;
	
	@ViewById(R.id.playSearchSection)
	LinearLayout playSearchSection;

	@ViewById(R.id.searchButton)
	ImageButton searchButton;
	
	@Pref
	MyPrefs_ mPrefs;

	@ViewById(R.id.shadow_line)
	View shadowLine;

	private SearchResultAdapter mSearchGridAdapter;
	private String mCurrentSearchTerm;
	private ISilentService mSilentInstallService;
	private boolean mServiceBound;
	/**
	 * Sorted by title for the prefix scan; mInstalledAppMap holds the same apps keyed by package
	 * for click lookups.
	 */
	private List<InstalledApp> mAllInstalledApps = new ArrayList<InstalledApp>();
	private Map<String, InstalledApp> mInstalledAppMap =
			new HashMap<String, InstalledApp>();
	/**
	 * Backing list the adapter reads live; every change to it must be followed by
	 * notifyDataSetChanged.
	 */
	private List<SearchApp> mFilteredApps = new ArrayList<SearchApp>();
	private GoogleMarketHelper googleMarketHelper;
	private S2PHelper s2pHelper;
	private Map<String, WebApp> mWebAppMap = new HashMap<String, WebApp>();

	/**
	 * Filled on a background thread by parseJson; mWebAppsInitialized gates reading it.
	 */
	private List<WebApp> mWebApps = new ArrayList<WebApp>();
	/**
	 * Results of the last store search, keyed by package. performClickOnSearchResult and
	 * getIconUrlFromSearchApp rely on this map, and it is cleared whenever the text changes.
	 */
	private Map<String, WebApp> mWebAppsFromAppStoreMap =
			new HashMap<String, WebApp>();
	private List<WebApp> mWebAppsFromAppStore = new ArrayList<WebApp>();
	private List<AppStore> mAppStoresList = new ArrayList<AppStore>();
	/**
	 * Set to true only after both cache files have been read, so refreshSearchGrid skips web apps
	 * until loading finishes.
	 */
	private AtomicBoolean mWebAppsInitialized = new AtomicBoolean(false);
	/**
	 * When true, the Enter fallback only presses the button mapped to the package compared in
	 * mKeyListener.
	 */
	private boolean mByDefaultBaiduAppSearch;

	private HashSet<String> dontShowPackagesSet;
	/**
	 * Number of store queries still outstanding. searchAppStore sets it before starting its
	 * threads, and each result posted to the main thread decrements it; at 0 the button is
	 * restored and the grid refreshed.
	 */
	Integer sync = 0;

	/**
	 * Pixel size requested from UIUtils.getIconUrl for apps without a store entry.
	 */
	private final int ICON_WIDTH = 80;
	private final int ICON_HEIGHT = 80;

	/**
	 * Derived in onCreate from the feature bits; true only when the disable bit is clear.
	 */
	private boolean appStoreSearchApiEnable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchactivity =this;
		// @ViewById fields are bound when setContentView runs, so searchButton and searchGridView
		// are usable from this point on.
		dontShowPackagesSet =
				Sets.newHashSet(InstalledAppsGrid.dontShowPackagesBluestacks);
		setContentView(R.layout.activity_search);
		// Installed apps are ready before any keystroke, but fillAllWebApps returns at once, so
		// web apps may be missing from the earliest searches.
		fillAllInstalledApps();
		fillAllWebApps();
		// Masking the feature bits with the disable flag leaves 0 when that bit is clear, which
		// enables the API; any nonzero result disables it and hides the button.
		appStoreSearchApiEnable =
				(Constants.getAppsFeaturesBit(getApplicationContext()) &
				 HCC.BST_DISABLE_APP_STORE_SEARCH_API) == 0;

		googleMarketHelper = new GoogleMarketHelper(this);
		s2pHelper = new S2PHelper(this);
		if (!appStoreSearchApiEnable) {
			searchButton.setVisibility(View.GONE);
		}

		Intent serviceIntent =
				new Intent("com.mirino.START_SILENT_INSTALL_MESSENGER");
		// The result is recorded so onDestroy only unbinds a successful bind. Until
		// onServiceConnected runs, the service field stays null and no apps are treated as hidden.
		mServiceBound = bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		// A global layout listener fires on every layout pass, not just once, so focus returns to
		// the search box after each relayout.
		searchGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				searchTextView.requestFocus();
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Hidden on every resume; fetchAppStoreJson shows it again only if at least one enabled
		// store was loaded.
		searchButton.setVisibility(View.GONE);
		fetchAppStoreJson();
		BackgroundUtils_.getInstance_(this).sendAppClickStatToCloud(
				getPackageName() + ".searchapp");
	}


	@AfterViews
	protected void onReady() {
		searchTextView.addTextChangedListener(mSearchTextWatcher);
		// The column count comes from the screen width, e.g. a width of 1366 gives 6 columns.
		searchGridView.setNumColumns(getMaxAllowedColumns());
		searchGridView.setEmptyView(null);
		for (Map.Entry<Integer,String> searchButtonEntry :
			SEARCH_BUTTONS_MAP.entrySet()) {
			// Each mapped id must exist in the layout as a Button, or this cast fails.
			Button searchButton = (Button) findViewById(searchButtonEntry.getKey());
			searchButton.setOnClickListener(mSearchAppStoreClickListener);
		}
		searchTextView.setOnKeyListener(mKeyListener);
		//Enable Baidu search based on key
		if ((Constants.getAppsFeaturesBit(getApplicationContext())
			 & HCC.BST_DISABLE_APP_STORE_SEARCH_BUTTON)== 0) {
			mByDefaultBaiduAppSearch = true; 
			findViewById(R.id.searchBaidu).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mServiceBound) {
			unbindService(mServiceConnection);
		}
	}

	/**
	 * Called lazily by refreshSearchGrid the first time results are computed, so the grid has no
	 * adapter before the first search.
	 */
	private void initializeSearchGrid() {
		mSearchGridAdapter = new SearchResultAdapter();
		searchGridView.setAdapter(mSearchGridAdapter);
		searchGridView.setOnItemClickListener(mOnItemClickListener);

	}

	/**
	 * Only terms of 3 or more characters are reported: "ab" is skipped, "abc" is sent.
	 */
	private void reportCurrentSearchTerm() {
		if (!TextUtils.isEmpty(mCurrentSearchTerm)
				&& mCurrentSearchTerm.length() >= 3)
			BackgroundUtils_.getInstance_(this).sendSearchAppStats(
					mCurrentSearchTerm);
	}

	/**
	 * isApp is true for grid results and false for store buttons; the installed flag is checked
	 * live at click time.
	 */
	private void reportSearchAppClickEvent(String pkg, boolean isApp) {
		BackgroundUtils_.getInstance_(this).sendSearchAppClickStats(
				mCurrentSearchTerm, pkg, isApp, isAppInstalled(pkg));
	}

	/**
	 * Returns true when the caller should not open the store search. If the package is absent the
	 * result is false. With an outdated market app it returns true at once. When the market app is
	 * activated and the S2P mapping is done, DO_NOTHING leaves the result false, so the search
	 * opens. Otherwise S2P setup starts and the result is true.
	 */
	private boolean checkForS2P() {
		Constants.InstallAction installAction = null;
		boolean status = false;
		if (Misc.isPackageInstalled(this, "com.mirino.s2p")) {
			if (!Utils.isLatestMarketInstalled(this)) {
				Log.d(TAG, "Play not installed,exiting...");
				return true;
			} else if (Utils.isLatestMarketInstalled(this)
					&& googleMarketHelper.isMarketActivated()
					&& s2pHelper.isS2PMappingDone()) {
				installAction = Constants.InstallAction.DO_NOTHING;
			} else if (Utils.isLatestMarketInstalled(this)
					&& (!googleMarketHelper.isMarketActivated() || !s2pHelper
					.isS2PMappingDone())) {
				installAction = Constants.InstallAction.S2P_SETUP;
			}
			switch (installAction) {
				case NO_MARKET:
					NoMarketActivity_.intent(this)
					.flags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.start();
					status = true;
					break;
				case S2P_SETUP:
					s2pHelper.startS2PGPSetup("", "");
					status = true;
					break;
			}
		}
		return status;
	}

	/**
	 * Lookup order is installed apps, then store results, then cached web apps, so a package
	 * present in several maps launches as installed. A package found in none of them does nothing.
	 */
	private void performClickOnSearchResult(View view) {
		AppListHolder holder = (AppListHolder) view.getTag();
		SearchApp app = holder.app;
		if (mInstalledAppMap.get(app.pkg) != null) {
			reportCurrentSearchTerm();
			reportSearchAppClickEvent(holder.app.pkg, true);
			InstalledApp installedApp = mInstalledAppMap.get(app.pkg);
			InstalledAppsGrid.launchApp(SearchActivity.this, installedApp);
		} else if (mWebAppsFromAppStoreMap.get(app.pkg) != null) {
			reportCurrentSearchTerm();
			reportSearchAppClickEvent(holder.app.pkg, true);
			WebApp webApp = mWebAppsFromAppStoreMap.get(app.pkg);
			// The feature bit decides whether the web-app launch skips the S2P step.
			boolean isNewWAApp = (Constants.getAppsFeaturesBit(
					getApplicationContext()) &
					HCC.BST_SKIP_S2P_WHILE_LAUNCHING_APP) != 0;
			WebChannelAppsGrid.launchApp(this, webApp, isNewWAApp, false);
		} else if (mWebAppMap.get(app.pkg) != null) {
			reportCurrentSearchTerm();
			reportSearchAppClickEvent(holder.app.pkg, true);
			WebApp webApp = mWebAppMap.get(app.pkg);
			boolean isNewWAApp = (Constants.getAppsFeaturesBit(
					getApplicationContext()) &
					HCC.BST_SKIP_S2P_WHILE_LAUNCHING_APP) != 0;
			WebChannelAppsGrid.launchApp(this, webApp, isNewWAApp, false);
		}
	}

	View.OnClickListener mSearchAppStoreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the current search text set by the text watcher; it stays null until the
			// first keystroke, so earlier clicks are ignored.
			Object tag = v.getTag();
			if (tag != null) {

				reportCurrentSearchTerm();
				int buttonId = v.getId();
				String packageName = SEARCH_BUTTONS_MAP.get(buttonId);
				reportSearchAppClickEvent(packageName, false);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setPackage(packageName);
				boolean skipMarketFlow = false;
				if (buttonId == R.id.searchPlay ) {
					// Only the button at this id goes through the S2P checks; the other buttons
					// always open their search.
					skipMarketFlow = checkForS2P();
				}
				if (!skipMarketFlow) {
					String tagStr = (String)tag;
					intent.setData(Uri.parse("market://search?q="+ tagStr));
					startActivity(intent);
					
				}

			}
		}
	};
	
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			performClickOnSearchResult(view);
		}
	};

	TextWatcher mSearchTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Store results belong to the previous term, so they are dropped before the grid is
			// recomputed.
			mWebAppsFromAppStore.clear();
			mWebAppsFromAppStoreMap.clear();
			// The first %s is the localized prefix and the second is the typed text, shown
			// highlighted.
			String htmlButtonStr = "%s <strong><font color='#33B5E5'>%s</font><strong>";
			for (Map.Entry<Integer,String> searchButtonEntry : SEARCH_BUTTONS_MAP.entrySet()) {
				int buttonId = searchButtonEntry.getKey();
				Button searchButton = (Button) findViewById(buttonId);
				searchButton.setOnClickListener(mSearchAppStoreClickListener);
				String buttonText = null;
				switch (buttonId) {
					case R.id.searchPlay:
					{
						buttonText = String.format(htmlButtonStr,
								getResources().getString(R.string.search_play_for), s.toString());
						break;
					}
					case R.id.searchBaidu:
					{
						buttonText = String.format(htmlButtonStr,
								getResources().getString(R.string.search_baidu_for), s.toString());
						break;
					}
					case R.id.searchThreeSixty:
					{
						buttonText = String.format(htmlButtonStr,
								getResources().getString(R.string.search_threesixty_for), s.toString());
						break;
					}
				}
				searchButton.setText(Html.fromHtml(buttonText));
				// The raw text becomes the button tag that mSearchAppStoreClickListener reads.
				searchButton.setTag(s.toString());
			}
			// Empty text clears the grid and hides the store buttons; any other text is remembered
			// for stats and filtered.
			if (s.length() == 0) {
				clearSearchResults();
				playSearchSection.setVisibility(View.GONE);
				shadowLine.setVisibility(View.GONE);
			} else {
				playSearchSection.setVisibility(View.VISIBLE);
				mCurrentSearchTerm = s.toString();
				refreshSearchGrid(mCurrentSearchTerm);
			}
		}
	};

	View.OnKeyListener mKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the Enter key-down is consumed (true); key-ups and other keys pass through to
			// the EditText.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER: {
						if (appStoreSearchApiEnable) {
							searchAppStore(searchButton);
						} else {
							// getChildAt(0) is the first visible tile, and its tag holder supplies
							// the app to launch.
							if (searchGridView.getCount() > 0) {
								View firstResult = searchGridView.getChildAt(0);
								performClickOnSearchResult(firstResult);
							} else {
								// With no results, the first visible store button whose package is
								// installed is pressed.
								TextView tView = (TextView)v;
								if (!Strings.isNullOrEmpty(tView.getText().toString())) {
									for (Map.Entry<Integer,String> searchButtonEntry : SEARCH_BUTTONS_MAP.entrySet()) {
										int buttonId = searchButtonEntry.getKey();
										Button searchButton = (Button) findViewById(buttonId);
										if (searchButton.getVisibility() == View.VISIBLE) {
											String packageName = searchButtonEntry.getValue();
											// When the restricted flag is off, any visible
											// installed button qualifies; when it is on, only the
											// compared package does.
											if  (!mByDefaultBaiduAppSearch ||
													packageName.equalsIgnoreCase("com.baidu.appsearch")) {
												if (Utils.isInstalled(SearchActivity.this, packageName)) { 
													searchButton.performClick();    
													break;
												}
											}
										}
									}
								}
							}
						}
						return true;
					}
				}
			}
			return false;
		}

	};

	private void clearSearchResults() {
		mFilteredApps.clear();
		// The adapter is null until the first non-empty search, so there may be nothing to notify.
		if (mSearchGridAdapter != null) {
			mSearchGridAdapter.notifyDataSetChanged();
		}
		mWebAppsFromAppStoreMap.clear();
	}

	/**
	 * Three passes share uniquePkgs so each package appears once, with priority installed, then
	 * cached web app, then store result. The match is a case-insensitive prefix: "ch" matches
	 * "Chess" but not "Clash Chess".
	 */
	private void refreshSearchGrid(String filterString) {
		mFilteredApps.clear();
		List<String> hiddenPkgs = Collections.emptyList();
		if (mSilentInstallService != null) {
			try {
				// On a RemoteException the list stays empty, so nothing is hidden.
				hiddenPkgs = mSilentInstallService.getHiddenApps();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Service not bound");
		}

		Set<String> uniquePkgs = new HashSet<String>();
		for (InstalledApp app : mAllInstalledApps) {
			if (app.title.toLowerCase()
					.startsWith(filterString.toLowerCase())) {
				// Installed apps are also excluded when listed in dontShowPackagesSet; this check
				// does not apply to web apps.
				if (!dontShowPackagesSet.contains(app.getPkg())
						&& !hiddenPkgs.contains(app.getPkg())
						&& !uniquePkgs.contains(app.getPkg())) {
					uniquePkgs.add(app.getPkg());
					SearchApp searchApp = new SearchApp();
					searchApp.title = app.title;
					searchApp.pkg = app.getPkg();
					searchApp.appType = SearchApp.TYPE.INSTALLED_APP;
					mFilteredApps.add(searchApp);
				}
			}
		}
		// Add web apps
		if (mWebAppsInitialized.get()) {
			for (WebApp app : mWebApps) {
				if (app.title.toLowerCase().startsWith(filterString.toLowerCase())) {
					if (!uniquePkgs.contains(app.pkg)) {
						uniquePkgs.add(app.pkg);
						SearchApp searchApp = new SearchApp();
						searchApp.title = app.title;
						searchApp.pkg = app.pkg;
						searchApp.appType = SearchApp.TYPE.WEB_APP;
						searchApp.appStore = app.appStore;
						mFilteredApps.add(searchApp);
					}
				}
			}
		}

		// Store results are not prefix-filtered, since the store already matched them. Each added
		// one is also put in mWebAppsFromAppStoreMap for click and icon lookups.
		for (WebApp app : mWebAppsFromAppStore) {
			if (!uniquePkgs.contains(app.pkg)) {
				uniquePkgs.add(app.pkg);
				SearchApp searchApp = new SearchApp();
				searchApp.title = app.title;
				searchApp.pkg = app.pkg;
				searchApp.appType = SearchApp.TYPE.WEB_APP;
				searchApp.appStore = app.appStore;
				mFilteredApps.add(searchApp);
				mWebAppsFromAppStoreMap.put(app.pkg,app);
			}
		}


		if (mFilteredApps.size() == 0) {
			shadowLine.setVisibility(View.GONE);
		} else {
			shadowLine.setVisibility(View.VISIBLE);
		}

		// The first call creates the adapter; later calls only notify it.
		if (searchGridView.getAdapter() == null) {
			initializeSearchGrid();
		}
		mSearchGridAdapter.notifyDataSetChanged();
	}

	/**
	 * Attached as the tile view's tag. app is reassigned in every getView, so clicks read the item
	 * the recycled tile currently shows.
	 */
	public class AppListHolder {
		public ImageView appIconView;
		public TextView appNameView;
		public TextView appStoreName;
		public SearchApp app;
	}

	class SearchResultAdapter extends BaseAdapter {

		LayoutInflater mLayoutInflater;

		public SearchResultAdapter() {
			mLayoutInflater = (LayoutInflater) SearchActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mFilteredApps.size();
		}

		@Override
		public Object getItem(int position) {
			return mFilteredApps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled tiles reuse their holder. The icon is reset to the default first so a recycled
		 * tile never shows the previous app's icon while a new one loads.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchApp searchApp = mFilteredApps.get(position);
			View view = convertView;
			AppListHolder holder;

			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.app_tile, parent, false);
				holder = new AppListHolder();
				holder.appIconView = (ImageView) view.findViewById(R.id.appIcon);
				holder.appNameView = (TextView) view.findViewById(R.id.appTitle);
				holder.appStoreName = (TextView) view.findViewById(R.id.appStoreTitle);
				if (appStoreSearchApiEnable) {
					holder.appStoreName.setVisibility(View.VISIBLE);
				}
				view.setTag(holder);
			} else {
				holder = (AppListHolder) view.getTag();
			}
			// Load app icon
			holder.appIconView.setImageResource(R.drawable.bluestacks_icon);
			// Installed packages use their own icon; others load from a URL, and a failed load
			// falls back to the default.
			if (isAppInstalled(searchApp.pkg)) {
				holder.appIconView.setImageDrawable(UIUtils
						.getDefaultIconFromPackage(searchApp.pkg, SearchActivity.this));
			} else {
				String iconUrl = getIconUrlFromSearchApp(searchApp);
				Utils.getImageLoader(SearchActivity.this).displayImage(iconUrl, holder.appIconView,
						new SimpleImageLoadingListener() {
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						if (view != null) {
							((ImageView)view).setImageResource(
									R.drawable.bluestacks_icon);
						}
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (view != null) {
							ImageView imageView = (ImageView) view;
							imageView.setImageBitmap(loadedImage);
						}
					}
				});
			}

			if (searchApp.appType == SearchApp.TYPE.WEB_APP) {
				// Strips a leading '?' from the stored title itself, so later calls see the
				// trimmed title.
				if (searchApp.title.charAt(0) == '?') {
					searchApp.title = searchApp.title.substring(1);
				}
				String format = "<font color='#33B5E5'>%s</font>";
				holder.appNameView.setText(Html.fromHtml(String.format(format,
						searchApp.title)));
				holder.appStoreName
				.setTextColor(getResources().getColor(
						R.color.searchLabelWebAppStoreTitle));
				// A web app without a store shows an empty store label.
				holder.appStoreName.setText(searchApp.appStore == null ?
						"" : searchApp.appStore.name);
			} else {
				holder.appNameView.setText(searchApp.title);
				holder.appStoreName
				.setTextColor(getResources().getColor(
						R.color.searchLabelInstalledAppSublabel));
				holder.appStoreName.setText(getResources().getString(R.string.installed_text));
			}
			holder.appNameView.setSelected(true);
			holder.app = searchApp;
			return view;
		}
	}

	/**
	 * Sets or clears mSilentInstallService, which refreshSearchGrid checks before asking for
	 * hidden apps.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mSilentInstallService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mSilentInstallService = ISilentService.Stub.asInterface(service);
		}
	};

	/**
	 * A package with several launcher activities adds several list entries, while the map keeps
	 * only the last; refreshSearchGrid removes the duplicates. Sorting uses String.compareTo,
	 * which is case-sensitive, so "Zebra" sorts before "apple".
	 */
	private void fillAllInstalledApps() {
		PackageManager pm = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mAllInstalledApps.clear();
		mInstalledAppMap.clear();
		List<ResolveInfo> activities =
				pm.queryIntentActivities(mainIntent, 0);
		for (ResolveInfo resolveInfo : activities) {
			InstalledApp installedApp = new InstalledApp();
			installedApp.ri = resolveInfo;
			if (!isSystemOrRestrictedPackage(installedApp)) {
				installedApp.title = resolveInfo.loadLabel(pm).toString();
				mAllInstalledApps.add(installedApp);
				mInstalledAppMap.put(installedApp.getPkg(), installedApp);
			}
		}
		Collections.sort(mAllInstalledApps, new Comparator<InstalledApp>() {

			@Override
			public int compare(InstalledApp p1, InstalledApp p2) {
				return p1.title.compareTo(p2.title);
			}
		});
	}

	@Background
	protected void fillAllWebApps() {
		String filename = "channel_apps.json";
		Context context = getApplicationContext();
		String jsonString = Utils.readCachedFile(context,
				filename);
		if (!Strings.isNullOrEmpty(jsonString)) {
			parseJson(filename, jsonString);
		}

		filename = "top_apps.json";
		jsonString =
				Utils.readCachedFile(context,
						filename);
		if (!Strings.isNullOrEmpty(jsonString)) {
			parseJson(filename, jsonString);
		}
		mWebAppsInitialized.set(true);
	}

	/**
	 * Shuffles after each file, so mWebApps order is random. A parse error midway keeps the
	 * entries added before it, and a duplicate package in the map is overwritten by the later
	 * entry.
	 */
	private void parseJson(String filename, String jsonString) {
		try {
			JSONArray webApps = new JSONArray(jsonString);
			if (filename.equals("channel_apps.json")) {
				mWebApps.clear();
				mWebAppMap.clear();
			}

			for (int i = 0; i < webApps.length(); i++) {
				JSONObject webAppJson = webApps.getJSONObject(i);
				WebApp webApp = WebApp.build(webAppJson);
				mWebApps.add(webApp);
				mWebAppMap.put(webApp.pkg, webApp);
			}
			Collections.shuffle(mWebApps);
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing JSON", e);
		}
	}

	private boolean isSystemOrRestrictedPackage(
			InstalledApp installedApp) {
		// Only FLAG_SYSTEM counts; updated system apps also carry this flag and are excluded.
		if ((installedApp.ri.activityInfo.applicationInfo.flags &
				ApplicationInfo.FLAG_SYSTEM) != 0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Treats the argument as a package name; NameNotFoundException means not installed.
	 */
	private boolean isAppInstalled(String uri) {
		PackageManager pm = getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri,
					PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	private int getMaxAllowedColumns() {
		if (mScreenWidth == -1) {
			WindowManager wm = getWindowManager();
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			mScreenWidth = size.x;
		}
		int maxColumns;
		// Width 1366 gives 6 columns, 1024 gives 5, and 800 gives 3.
		if (mScreenWidth >= 1600) {
			maxColumns = 7;
		} else if (mScreenWidth >= 1280) {
			maxColumns = 6;
		} else if (mScreenWidth >= 1024) {
			maxColumns = 5;
		} else {
			maxColumns = 3;
		}
		return maxColumns;
	}

	private String getIconUrlFromSearchApp(SearchApp searchApp) {
		String iconUrl = null;

		// Apps without a store package get a URL built from their package at 80x80. Store results
		// prefer searchIconUrl over iconUrl, and a package missing from the store map gets null.
		if ((searchApp.appStore == null) || (searchApp.appStore.pkg == null)) {
			iconUrl = UIUtils.getIconUrl(searchApp.pkg, ICON_WIDTH, ICON_HEIGHT);
		} else {
			WebApp webApp = mWebAppsFromAppStoreMap.get(searchApp.pkg);
			if (webApp == null) {
				iconUrl =  null;
			} else if (webApp.searchIconUrl == null) {
				iconUrl =  webApp.iconUrl;
			} else {
				iconUrl = webApp.searchIconUrl;
			}
		}

		return iconUrl;
	}

	public void searchAppStore(View v) {
		// The tag acts as state: while the loader shows, the tag is "loaderIcon", so further taps
		// are ignored until changeSearchButtonFromLoader resets it.
		if (((String) searchButton.getTag()).equals("searchIcon")) {
			mWebAppsFromAppStore.clear();
			mWebAppsFromAppStoreMap.clear();
			final String searchString = searchTextView.getText().toString();
			if (Strings.isNullOrEmpty(searchString)) {
				return;
			}
			// The original background and layout params are captured so the loader styling can be
			// undone later.
			final Drawable background = searchButton.getBackground();
			final ViewGroup.LayoutParams layoutParams =
					searchButton.getLayoutParams();
			Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
			searchButton.setImageResource(R.drawable.ic_loader);
			searchButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			searchButton.setTag(new String("loaderIcon"));
			searchButton.startAnimation(rotation);
			searchButton.setDrawingCacheEnabled(true);
			searchButton.buildDrawingCache();

			// Reset before any thread starts; threads only post results, and the counter is read
			// and decremented on the main thread.
			sync = 0;
			for (final AppStore store : mAppStoresList) {
				// Only stores whose package equals this one are queried. If none match, sync stays
				// 0 and the button is restored at once below.
				if (store.pkg.equals("com.baidu.appsearch")) {
					sync++;
					Runnable r = new Runnable() {

						@Override
						public void run() {
							if (appStoreSearchApiEnable) {
								// A failed query yields an empty list but still posts, so the
								// counter still reaches 0.
								final List<WebApp> found = new ArrayList<WebApp>();
								try {
									found.addAll(BackgroundUtils_
											.getInstance_(SearchActivity.this)
											.getSearchResultFromAppStore
											(getApplicationContext(),
													searchString, store));
								} catch (Exception e) {
									e.printStackTrace();
								}
								Handler handler = new Handler(getApplicationContext()
										.getMainLooper());
								Log.i(TAG, "sync1 = " + sync);

								handler.post(new Runnable() {
									@Override
									public void run() {
										synchronized (sync) {
											mWebAppsFromAppStore.addAll(found);
											sync--;
											if (sync == 0) {
												Log.i(TAG, "sync2  = "
														+ sync);
												changeSearchButtonFromLoader(background,
														layoutParams);
												// Results are ordered by ascending store rank before
												// the grid is refreshed with the term captured when
												// the search started.
												Collections.sort(mWebAppsFromAppStore,
														new Comparator<WebApp>() {
													@Override
													public int compare(WebApp p1, WebApp p2) {
														return p1.appStore.rank - p2.appStore.rank;
													}
												});

												refreshSearchGrid(searchString);
											}
										}

									}

								});
							}

						}
					};
					Thread t = new Thread(r);
					t.start();
				}
			}
			if (sync == 0) {
				changeSearchButtonFromLoader(background, layoutParams);
			}

		}
	}

	/**
	 * Runs on a background thread. The store list is cached for 24 hours (86,400,000 ms), with the
	 * download time stored under the key "homeSharedPref".
	 */
	@Background
	public void fetchAppStoreJson() {
		if (appStoreSearchApiEnable) {
			String jsonString = null;
			SharedPreferences sharedPrefs = getSharedPreferences("homeSharedPref", Context.MODE_PRIVATE);
			long cachedTs = sharedPrefs.getLong("homeSharedPref", 0);
			if (cachedTs < System.currentTimeMillis() -  (24 * 60 * 60 * 1000) ) {
				if (Utils.isNetworkConnected(getApplicationContext())) {
					String url = "http://cdn.example/public/appsettings/Dynamic-Json/app_player/china/app_stores.minify.json";
					jsonString = Utils.downloadJson(url);
					// The timestamp is updated only after a non-empty download, so a failed
					// download is retried on the next resume.
					if (!Strings.isNullOrEmpty(jsonString)) {
						Utils.writeFileToCache(getApplicationContext(), "app_store_list.json", jsonString);
						SharedPreferences.Editor editor = sharedPrefs.edit();
						editor.putLong("homeSharedPref", System.currentTimeMillis());
						editor.commit();
					}
				} else {
					Log.i(TAG, "Could not download app store list, network not available");
					jsonString = Utils.readCachedFile(getApplicationContext(), "app_store_list.json");
				}
			} else {
				jsonString = Utils.readCachedFile(getApplicationContext(), "app_store_list.json");
			}

			// A parse failure is caught and leaves the previous mAppStoresList in place; disabled
			// stores are dropped, and ranking is parsed from a string.
			try {
				JSONArray appStoresJson = new JSONArray(jsonString);
				// Rebuild the list so repeated resumes don't add duplicate stores
				List<AppStore> stores = new ArrayList<AppStore>();
				int n = appStoresJson.length();
				for (int i = 0; i < n; ++i) {
					final JSONObject node = (JSONObject) appStoresJson.get(i);
					AppStore appStore = new AppStore();
					appStore.name = node.getString("store_name");
					appStore.pkg = node.getString("store_pkg");
					appStore.rank = Integer.parseInt(node.getString("ranking"));
					appStore.enabled = Boolean.parseBoolean(node.getString("enabled"));
					if (appStore.enabled) {
						stores.add(appStore);
					}
				}
				mAppStoresList = stores;
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i(TAG, mAppStoresList.toString());

			if (mAppStoresList.size() > 0) {

				// The visibility change is posted to the main thread because this method runs in
				// the background.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						searchButton.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	/**
	 * Undoes the loader styling from searchAppStore and resets the tag, so the next tap starts a
	 * new search.
	 */
	private void changeSearchButtonFromLoader(Drawable background
			, ViewGroup.LayoutParams layoutParams) {
		searchButton.clearAnimation();
		searchButton.setBackground(background);
		searchButton.setImageResource(R.drawable.ic_search);
		searchButton.setLayoutParams(layoutParams);
		searchButton.setPadding((int) getResources().getDimension(R.dimen.seach_button_padding_horizontal),
				(int) getResources().getDimension(R.dimen.seach_button_padding_vertical),
				(int) getResources().getDimension(R.dimen.seach_button_padding_horizontal),
				(int) getResources().getDimension(R.dimen.seach_button_padding_vertical));
		searchButton.setTag(new String("searchIcon"));
	}
	public static SearchActivity getInstance() {
		return searchactivity;
	}

}
