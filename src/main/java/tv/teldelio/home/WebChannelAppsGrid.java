/*
 * Shows one channel's web apps either as a fixed row of tiles or as a scrollable grid, and starts
 * the chosen app, web page, download or setup flow when a tile is clicked. refresh runs
 * fetchChannelDataAndNotify on a worker thread; it reads cached channel JSON, may add an affiliate
 * offer, and hands the text to parseJson. parseJson rebuilds mWebApps under the write lock and
 * then asks initUi, on the UI thread, to set the grid adapter or build the row. Download and
 * install events from EventBus update progress bars through package-keyed maps or rebuild the
 * views. setChannel must be called before refresh, and setChannelRow or setGridView decides the
 * fill type.
 */
package tv.teldelio.home;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirino.api.HCC;
import com.mirino.utils.GoogleMarketHelper;
import com.mirino.utils.Misc;
import com.mirino.utils.S2PHelper;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.teldelio.home.dao.Download;
import tv.teldelio.home.data.ChannelBean;
import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.data.WebApp;
import tv.teldelio.home.download.Downloader;
import tv.teldelio.home.events.Event;
import tv.teldelio.home.utils.AffiliateHandler;
import tv.teldelio.home.utils.BackgroundUtils_;
import tv.teldelio.home.utils.Constants;
import tv.teldelio.home.utils.OnAccountAddComplete;
import tv.teldelio.home.utils.Utils;

@EBean
public class WebChannelAppsGrid implements AppGridFiller {

	@Pref MyPrefs_ mPrefs;
	private Context mContext;
	/**
	 * Remembers the affiliate app whose launch was put off while S2P setup starts; it is static
	 * because launchApp is static.
	 */
	public static WebApp mOfferWebApp;
	private static final String TAG = "bluestacksHome";
	/**
	 * These static helpers are replaced whenever an instance is built, and the static launchApp
	 * paths use them, so an instance must exist before those paths run.
	 */
	private static com.mirino.utils.S2PHelper s2pHelper;
	private static GoogleMarketHelper googleMarketHelper;

	/**
	 * Written only by the grid's scroll listener; updateProgress touches grid views only while
	 * this is idle.
	 */
	private int mScrollState;
	private ChannelBean mChannelBean;
	private GridView mGridView;
	private List<WebApp> mWebApps = new ArrayList<WebApp>();
	private WebChannelGridAdapter mWebChannelGridAdapter;
	/**
	 * Guards mWebApps: parseJson writes under the write lock, while fillChannelRow and
	 * refreshRowContainingPkg read under the read lock.
	 */
	private ReadWriteLock mLock;
	/**
	 * Indexed by position in the sorted mWebApps and reallocated on every parse, so its length
	 * always matches the list that was just built.
	 */
	private int[] downloadProgresses;
	/**
	 * Package name to grid position; if two entries share a package, the later position wins.
	 */
	private HashMap<String, Integer> WebApps_PositionMap = new HashMap<String, Integer>();

	private FILL_TYPE mFillType;
	private View mChannelRow;

	/**
	 * Package name to row tile holder, filled only by fillChannelRow and read by the two
	 * HomeScreen progress methods.
	 */
	private HashMap<String, AppListHolder> webAppsHolderMap = new HashMap<String, AppListHolder>();
	private static final boolean DBG = false;
	/**
	 * -1 means the display has not been measured yet; getMaxIconsToFit caches width and height on
	 * its first call.
	 */
	private int mScreenWidth = -1;
	private int mScreenHeight;

	public WebChannelAppsGrid(Context ctx) {
		super();
		mContext = ctx;
		s2pHelper = new S2PHelper(mContext);
		googleMarketHelper = new GoogleMarketHelper(mContext);
		mLock = new ReentrantReadWriteLock();
		// Registration is what makes the onEventMainThread methods below receive install and
		// download events.
		EventBus.getDefault().register(this);
	}

	
	// Launch Apps
	public static void launchApp(final Context context, final WebApp app) {
		// Runs the S2P check and sends click stats.
		launchApp(context, app, false, true);
	}

	/**
	 * Picks one path per app: offers go to postMagazineOfferUrl, affiliate entries launch or
	 * redirect, entries with no package but a web URL open in a browser, and the rest launch or
	 * install. For example, an app with an empty pkg and webUrl set takes the browser branch.
	 */
	public static void launchApp(final Context context, final WebApp app,
			boolean skipS2PCheck, boolean sendStats) {
	
		// Stays true unless the check is not skipped and the S2P package is installed; that case
		// makes the install path below choose a setup action first.
		boolean playAlreadyactivated = true;
		if(!skipS2PCheck && Misc.isPackageInstalled(context, "com.mirino.s2p")) {
			playAlreadyactivated = false;
		}
	//	offers are handed over to windows
	if (app.isOffer) {
		Log.i(TAG,"Webpromotion, sending data to windows");
		BackgroundUtils_.getInstance_(context).postMagazineOfferUrl(app);
	} 
	else if ((app.description.equals("affiliate") || app.pkg.equals("browsertracking"))){
           Log.d("affiliate", "handling sponsored ad click");

           PackageManager mPackageMgr = context.getPackageManager();

	           if (Utils.isInstalled(context, app.pkg)) {
	                   Log.d("affiliate", "Package already installed");
	                   Intent LaunchIntent = mPackageMgr.getLaunchIntentForPackage(app.pkg);
	                   context.startActivity(LaunchIntent);

	           } else {
	                   if (sendStats) {
	                           BackgroundUtils_.getInstance_(context).sendWebChannelClickStatToCloud(app.pkg, app.title);
	                   }
	                   // The redirect runs only when Play is taken as activated or the S2P mapping
	                   // is done; when apkUrl is null, nothing happens on this path.
	                   if(playAlreadyactivated || s2pHelper.isS2PMappingDone()) {
	                		   if (app.apkUrl != null) {
	                			   AffiliateHandler.launchPlaynUrlRedirect(app.apkUrl, app.pkg, context,false,playAlreadyactivated);
	                		   }
	                   } else {
	                	   // Otherwise the app is kept in mOfferWebApp, and setup starts tagged
	                	   // "affiliate".
	                	   mOfferWebApp = app;
	                	   s2pHelper.startS2PGPSetup(app.pkg,"affiliate");
	                   }
	           }
	 //For all other app + web
	} else if (TextUtils.isEmpty(app.pkg) && !TextUtils.isEmpty(app.webUrl)) {
		String url = app.webUrl;
		if(!url.startsWith("http://") && !url.startsWith("https://"))
		   url = "http://" + url;
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		// The context may not be an Activity, and Android needs NEW_TASK to start an activity from
		// a non-Activity context.
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(browserIntent);
	}  else {
		if (Utils.isInstalled(context, app.pkg)) {
			// Clears the first-run flag for the package before launching it.
			Utils.setFirstRun(context, app.pkg, false);
			
			// When the market app itself is tapped and the market is not activated, a Google
			// account is added first; any other installed app is launched through launchAppViaHCC.
			if(playAlreadyactivated && app.pkg.equals("com.android.vending") && !new GoogleMarketHelper(context).isMarketActivated()){
				AccountManager acm = AccountManager.get(context);
				acm.addAccount("com.google", "ah", null, new Bundle(), TeldeLioMain_.mTeldelioMainInstance,
					new OnAccountAddComplete(context, app.pkg, null), null);
			}else{
				BackgroundUtils_.getInstance_(context).launchAppViaHCC(app.pkg,null);
			}
			
		} else {
			if (sendStats) {
				BackgroundUtils_.getInstance_(context).sendWebChannelClickStatToCloud(app.pkg, app.title);
			}
			// Only reached when the S2P package is installed and the check was not skipped. A
			// missing latest market returns at once, activated plus mapped gives DO_NOTHING, which
			// falls through to install, and anything else starts S2P setup and returns.
			if (!playAlreadyactivated) {
				Constants.InstallAction action = null;
				if (!Utils.isLatestMarketInstalled(context)) {
					Log.d(TAG, "Play not installed, returning ....");
					return;
				} else if(Utils.isLatestMarketInstalled(context) && (googleMarketHelper.isMarketActivated() && s2pHelper.isS2PMappingDone())){
					 action = Constants.InstallAction.DO_NOTHING;

				} else if(Utils.isLatestMarketInstalled(context) && (!googleMarketHelper.isMarketActivated() || !s2pHelper.isS2PMappingDone())){
					action = Constants.InstallAction.S2P_SETUP;
				}
								
				switch (action) {
				case NO_MARKET:
					NoMarketActivity_.intent(context).flags(
							Intent.FLAG_ACTIVITY_NEW_TASK).start();
					return;
				case S2P_SETUP:
					s2pHelper.startS2PGPSetup(app.pkg,app.title,app.apkUrl);
					return;
				case DO_NOTHING:
				}
			}
			// With no APK URL the market details page opens; otherwise the in-app download
			// activity gets the whole WebApp.
			if (Strings.isNullOrEmpty(app.apkUrl)) {
				openMarketPage(context, app.pkg, playAlreadyactivated);
			} else {
				SimpleAppDownloadActivity_.intent(context).app(app)
						.flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
			}
		}
	}

	}	
	
	/**
	 * If the market is taken as activated but the market helper reports it inactive, an account is
	 * added instead of opening the page.
	 */
	public static void openMarketPage(Context context, String pkg, boolean playAlreadyactivated) {
		if (playAlreadyactivated && !new GoogleMarketHelper(context).isMarketActivated()) {
			AccountManager acm = AccountManager.get(context);
			acm.addAccount("com.google", "ah", null, new Bundle(), TeldeLioMain_.mTeldelioMainInstance,
				new OnAccountAddComplete(context,pkg, null), null);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setPackage("com.android.vending");
			intent.setData(Uri.parse("market://details?id=" + pkg));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	public void setChannelRow(View channel) {
		mChannelRow = channel;
		// Picks row mode; whichever of setChannelRow or setGridView runs last decides the mode.
		mFillType = FILL_TYPE.ROW;
	}

	@Override
	public void setGridView(GridView grid) {
		mGridView = grid;
		// The listener only records scroll state for updateProgress; onScroll is left empty.
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
			}
		});
		mFillType = FILL_TYPE.GRID;
	}

	/**
	 * Runs on a worker thread and reads mChannelBean, so setChannel must already have been called.
	 */
	@Background
	void fetchChannelDataAndNotify() {
		String offersJsonContent;
		
		String channelsJsonString = Utils.readCachedFile(mContext,
				"channel_apps.json");
		// An empty string means no stored offers JSON, and only then can an affiliate offer be
		// added below.
		offersJsonContent = mContext.getSharedPreferences(
			 "OFFERS_JSON", Context.MODE_PRIVATE).getString(
					 "OFFERS_JSON", "");

		// The top apps channel prefers top_apps.json and keeps every entry in it regardless of
		// channel ids; a missing or empty file falls back to the channel file.
		if (mChannelBean.key
				.equals("topapps")) {
			String topAppsFileContent = Utils.readCachedFile(mContext,
					"top_apps.json");
			if ((topAppsFileContent != null && !topAppsFileContent.equals(""))) {
				parseJson(topAppsFileContent, true);
				return;
			}
		}
		
		// Add an affiliate offer unless the channel data already has one
		if (( Constants.getAppsFeaturesBit(mContext) & HCC.BST_DISABLE_AFFILIATE) == 0x00 && offersJsonContent.equals(""))
		{
			// The scan stops at the first entry whose description is "affiliate". A null or
			// malformed channel string, or an entry without a description, throws and is caught
			// below, so channelsJsonString is left as it was and no offer is added.
			try
			{
				 String description = "*";
				 JSONArray orgJsonsStringInArray = new JSONArray(channelsJsonString);
				 JSONObject jsonObject = new JSONObject();
				 boolean affiliateAdExists = false;
				 int i = 0;
				 while( i < orgJsonsStringInArray.length()){
				 jsonObject = (JSONObject)orgJsonsStringInArray.get(i);
				 description = jsonObject.getString("description");
			
				 if(description != null && description.equals("affiliate")){
					 affiliateAdExists = true;
					 break;
				 }
				 i++;
			     }

		if(!affiliateAdExists) {
			channelsJsonString = AffiliateHandler.addOfferToJson(channelsJsonString, mContext);
		}
		}
		catch(JSONException je)
		{
			Log.i(TAG,"exception while json parsing");
		}
		catch(NullPointerException npe)
		{
			Log.i(TAG,"NPE while json parsing");
		}
		 
	    	}
		
		// A null or empty result leaves the current list and views as they are.
		if (!Strings.isNullOrEmpty(channelsJsonString)) {
			parseJson(channelsJsonString, false);
		}
	}

	/**
	 * Rebuilds mWebApps from the given JSON, then from magazine_offers.json, filtered by channel
	 * id unless it is the top apps file. It sorts by rank, then rebuilds the position map and the
	 * progress array. A JSONException stops filling partway, and the partly built list is still
	 * shown.
	 */
	void parseJson(String channelsJsonString, boolean isTopAppsFile) {
		mLock.writeLock().lock();
		try {
			JSONArray jsonAppsList = new JSONArray(channelsJsonString);
			mWebApps.clear();
			for(int i = 0; i < jsonAppsList.length(); i++){
				JSONObject obj = jsonAppsList.getJSONObject(i);
				WebApp app = WebApp.build(obj);
				// For example, with a channel id of 3, an entry whose channelIds hold 1 and 3 is
				// kept, and one holding only 1 is dropped.
				if (app != null && (app.channelIds.contains(mChannelBean.id) || isTopAppsFile)) {
					// Removing and then adding means that, of two entries equal by WebApp.equals,
					// the later one stays, placed at the end before sorting.
					if (mWebApps.contains(app)) {
						mWebApps.remove(app);
					}
					mWebApps.add(app);
				}
			}

			//Including web offers on the web channel
			String webMagazineOffers = Utils.readCachedFile(mContext, "magazine_offers.json");
			if (!Strings.isNullOrEmpty(webMagazineOffers)) {
				jsonAppsList = new JSONArray(webMagazineOffers);
				for(int i = 0; i < jsonAppsList.length(); i++){
					JSONObject obj = jsonAppsList.getJSONObject(i);
					WebApp app = WebApp.build(obj);
					if (app != null && app.channelIds.contains(mChannelBean.id)) {
						if (mWebApps.contains(app)) {
							mWebApps.remove(app);
						}
						mWebApps.add(app);
					}
				}
			}

			// Sorts by rank ascending, so rank 2 comes before rank 5; Collections.sort is stable,
			// so equal ranks keep their insertion order.
			Collections.sort(mWebApps, new Comparator<WebApp>() {
				@Override
				public int compare(WebApp p1, WebApp p2) {
					return p1.rank - p2.rank;
				}
			});
			int counter = 0;
			WebApps_PositionMap.clear();
			for (WebApp item : mWebApps) {
				// This map is so that we don't have to iterate mWebApps for
				// updating the progress bars.
				WebApps_PositionMap.put(item.pkg, counter++);
			}
			// All progress values start at 0 after each parse.
			downloadProgresses = new int[mWebApps.size()];
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing JSON", e);
		}
		// The lock is released before initUi, so the UI-thread rebuild can take the read lock.
		mLock.writeLock().unlock();

		initUi();
	}

	@UiThread
	void initUi() {
		if (mFillType == FILL_TYPE.GRID) {
			// A new adapter is made on every parse, so getGridAdapter returns the latest one.
			mWebChannelGridAdapter = new WebChannelGridAdapter();
			mGridView.setAdapter(getGridAdapter());
			mGridView.setOnItemClickListener(mGridItemClickListener);
		} else {
			setupMoreApps();
			fillChannelRow();
		}
	}

	/**
	 * Only row tiles are in webAppsHolderMap, so grid-only packages are ignored here.
	 */
	public void updateCompletedOnHomescreen(Event.DownloadCompleteEvent event) {
		Download apkDownload = event.download;
		if (webAppsHolderMap.containsKey(apkDownload.getAppPkgName())) {
			AppListHolder holder = webAppsHolderMap.get(apkDownload
					.getAppPkgName());
			if (holder.appProgress.getVisibility() == View.VISIBLE)
				holder.appProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * True when getPackageInfo finds the package; NameNotFoundException means it is not installed.
	 */
	public boolean isPackageExisted(String pkg) {
		PackageManager packageManager = mContext.getPackageManager();
		boolean flag = false;
		try {
			packageManager
					.getPackageInfo(pkg, PackageManager.GET_META_DATA);
			flag = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return flag;
	}

	/**
	 * Hides the badge on every path except an installed package with a completed download that is
	 * still on its first run; in that case visibility is left unchanged.
	 */
	public void updateNewPatch(ImageView newPatch, String pkg,
			Download mDownload) {
		if (!isPackageExisted(pkg))
			newPatch.setVisibility(View.GONE);

		else if (mDownload != null
				&& (Downloader.DOWNLOAD_STATUS.valueOf(mDownload
						.getStatus()) == Downloader.DOWNLOAD_STATUS.COMPLETED)) {
			if (!Utils.FirstRun(mContext, pkg))
				newPatch.setVisibility(View.GONE);
		} else {
			newPatch.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the row from scratch with weight-1 tiles, capped by getMaxIconsToFit. With a cap of
	 * 4, counter reaches 5 after the fourth tile, the loop breaks, and the weight sum ends at 4.
	 */
	public void fillChannelRow() {
		LinearLayout channelRow = (LinearLayout) mChannelRow
				.findViewById(R.id.channelRowLayout);
		channelRow.removeAllViews();

		int counter = 1;
		mLock.readLock().lock();
		for (WebApp item : mWebApps) {
			AppListHolder holder = new AppListHolder();
			channelRow.setWeightSum(counter);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout ll = (LinearLayout) inflater.inflate(
					R.layout.web_app_tile, null);
			LinearLayout appHolder = (LinearLayout) ll
					.findViewById(R.id.appHolder);
			appHolder.setFocusable(true);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			ll.setLayoutParams(params);
			holder.appIconView = (ImageView) ll.findViewById(R.id.appIcon);
			holder.appNameView = (TextView) ll.findViewById(R.id.appTitle);
			holder.appProgress = (ProgressBar) ll
					.findViewById(R.id.appProgressBar);
			holder.newPatch = (ImageView) ll.findViewById(R.id.newIcon);
			Download mDownload = Downloader.getInstance(
					mContext.getApplicationContext()).getAppDownloadState(item);

			// The progress bar is hidden for no download, no status, failed or completed; any
			// other state leaves the inflated default.
			if (mDownload == null || mDownload.getStatus() == null
					|| (Downloader.DOWNLOAD_STATUS.valueOf(mDownload.getStatus())) == Downloader.DOWNLOAD_STATUS.FAILED
					|| (Downloader.DOWNLOAD_STATUS.valueOf(mDownload.getStatus())) == Downloader.DOWNLOAD_STATUS.COMPLETED) 
			{
				holder.appProgress.setVisibility(ProgressBar.GONE);
			}

			// A failed image load falls back to a bundled default icon.
			Utils.getImageLoader(mContext).displayImage(item.bannerUrl,
					holder.appIconView, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							if (view != null) {
								((ImageView) view)
										.setImageResource(R.drawable.bluestacks_icon);
							}
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (view != null) {
								((ImageView) view).setImageBitmap(loadedImage);
							}
						}
					});

			holder.appNameView.setText(item.title);
			// The tag carries the WebApp, so the click listener can read it from the view.
			appHolder.setTag(item);

			// Make focus remain on parent panel.
			setFocusListener(appHolder, appHolder);

			Utils.setHoverListener(appHolder, mContext);
			// Each rebuild replaces the holder for a package, so progress events reach the tiles
			// being shown.
			webAppsHolderMap.put(item.pkg, holder);
			appHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebApp item = (WebApp) v.getTag();
					onClickAppTile(item);
				}
			});
			channelRow.addView(ll);
			counter++;
			if (counter > getMaxIconsToFit(mContext))
				break;
		}
		mLock.readLock().unlock();
	}

	// Scale the view up while it has focus and back down when it loses it
	public void setFocusListener(final View focusContainer,
			final View toAnimate) {
		// setFillAfter keeps the scaled-up or scaled-down size after each animation ends.
		focusContainer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Animation zoomIn = AnimationUtils.loadAnimation(mContext,
							R.anim.scaleup);
					zoomIn.setFillAfter(true);
					toAnimate.startAnimation(zoomIn);
				} else {
					Animation zoomIn = AnimationUtils.loadAnimation(mContext,
							R.anim.scaledown);
					zoomIn.setFillAfter(true);
					toAnimate.startAnimation(zoomIn);
				}
			}
		});
	}

	/**
	 * Width and height are cached after the first call. Portrait gives 2. Landscape widths: 1920 or
	 * more gives 6, 1600 to 1919 gives 5, less gives 4.
	 */
	public int getMaxIconsToFit(Context context) {

		int iScreenWidth = 0;
		int iScreenHeight = 0;
		int maxIcons;

		// The display size is read through mContext, not the context argument, and only once.
		if (mScreenWidth == -1) {
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);

			Display d = wm.getDefaultDisplay();
			Point size = new Point();
			d.getSize(size);
			iScreenWidth = size.x;
			iScreenHeight = size.y;
			mScreenWidth = iScreenWidth;
			mScreenHeight = iScreenHeight;
		} else {
			iScreenWidth = mScreenWidth;
			iScreenHeight = mScreenHeight;
		}

		// Height greater than width counts as portrait; equal sides count as landscape. For
		// example, 1280x720 gives 4 and 1920x1080 gives 6.
		if (iScreenHeight > iScreenWidth) {
			maxIcons = 2;
		} else if (iScreenWidth >= 1920) {
			maxIcons = 6;
		} else if (iScreenWidth >= 1600) {
			maxIcons = 5;
		} else {
			maxIcons = 4;
		}

		return (maxIcons);
	}

	/**
	 * Labels the "more" tile and makes it open the full-grid activity for this channel as an APPS
	 * channel.
	 */
	private void setupMoreApps() {
		LinearLayout moreApps = (LinearLayout) mChannelRow
				.findViewById(R.id.moreApps);

		LinearLayout container = (LinearLayout) mChannelRow
				.findViewById(R.id.innerContainer);

		Utils.setHoverListener(container, mContext);

		TextView txt = (TextView) moreApps.findViewById(R.id.appTitle);
		txt.setText(R.string.moreApps);
		moreApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AllAppsFullGrid_.intent(mContext)
						.channelName(mChannelBean.name)
						.channelType(ChannelBean.ChannelType.APPS).channelBean(mChannelBean)
						.flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
			}
		});
	}

	/**
	 * Row counterpart of updateProgress: shows a hidden bar and sets the event's progress on the
	 * tile for that package.
	 */
	public void updateProgressOnHomeScreen(Event.DownloadProgressEvent event) {
		Download apkDownload = event.download;
		if (webAppsHolderMap.containsKey(apkDownload.getAppPkgName())) {
			AppListHolder holder = webAppsHolderMap.get(apkDownload
					.getAppPkgName());
			if (holder.appProgress.getVisibility() == View.GONE)
				holder.appProgress.setVisibility(View.VISIBLE);
			holder.appProgress.setProgress(event.progress);
		}
	}

	@Override
	public void updateProgress(Event.DownloadProgressEvent downloadProgressEvent) {
		Download apkDownload = downloadProgressEvent.download;

		// Only refresh the grid while it is not scrolling; visible items are
		// redrawn through the adapter.
		if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			int start = mGridView.getFirstVisiblePosition();
			if (WebApps_PositionMap.containsKey(apkDownload.getAppPkgName())) {
				int position = WebApps_PositionMap.get(apkDownload
						.getAppPkgName());
				// Store the progress here; the adapter's getView reads it.
				downloadProgresses[position] = downloadProgressEvent.progress;
				// Only visible positions are redrawn. For example, with first visible 8 and
				// position 10, child 2 is passed to getView, which rebinds that recycled view in
				// place and ignores the returned view.
				if (position >= start && position <= mGridView.getLastVisiblePosition()) {

					View view = mGridView.getChildAt(position - start);
					mGridView.getAdapter().getView(position, view, mGridView);
				}
			}
		}
	}

	@Override
	public BaseAdapter getGridAdapter() {
		return mWebChannelGridAdapter;
	}

	@Override
	public void refresh() {
		fetchChannelDataAndNotify();
	}

	private void onClickAppTile(WebApp item) {
		// A set feature bit skips the S2P check inside launchApp.
		boolean isS2PActivated = (Constants.getAppsFeaturesBit(mContext) & HCC.BST_SKIP_S2P_WHILE_LAUNCHING_APP) != 0x00;
		launchApp(mContext, item, isS2PActivated, true);

	}

	/**
	 * Shared by the row and the grid; contentContainer and app are filled only by the grid
	 * adapter.
	 */
	public class AppListHolder {
		public ImageView appIconView;
		public TextView appNameView;
		public ProgressBar appProgress;
		public LinearLayout contentContainer;
		public ImageView newPatch;
		public WebApp app;
	}

	/**
	 * Reads mWebApps on the UI thread without taking mLock.
	 */
	public class WebChannelGridAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;

		WebChannelGridAdapter() {
			layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mWebApps.size();
		}

		@Override
		public Object getItem(int position) {
			return mWebApps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position itself.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final WebApp item = mWebApps.get(position);

			AppListHolder holder;
			// A recycled view already carries its holder as a tag, so only new views inflate and
			// look up children.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.web_app_tile,
						parent, false);
				holder = new AppListHolder();
				holder.appIconView = (ImageView) convertView
						.findViewById(R.id.appIcon);
				holder.appNameView = (TextView) convertView
						.findViewById(R.id.appTitle);
				holder.appProgress = (ProgressBar) convertView
						.findViewById(R.id.appProgressBar);
				holder.newPatch = (ImageView) convertView
						.findViewById(R.id.newIcon);
				holder.contentContainer = (LinearLayout) convertView
						.findViewById(R.id.appHolder);
				holder.contentContainer.setBackgroundResource(0);
				Utils.setHoverListener(holder.contentContainer, mContext);
				convertView.setTag(holder);
			} else {
				holder = (AppListHolder) convertView.getTag();
			}

			Utils.getImageLoader(mContext).displayImage(item.bannerUrl,
					holder.appIconView, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							if (view != null) {
								((ImageView) view)
										.setImageResource(R.drawable.bluestacks_icon);
							}
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (view != null) {
								((ImageView) view).setImageBitmap(loadedImage);
							}
						}
					});

			holder.appNameView.setText(item.title);
			holder.app = item;

			Download mDownload = Downloader.getInstance(
					mContext.getApplicationContext()).getAppDownloadState(item);

			// An IN_PROGRESS download shows the progress stored by updateProgress. Failed,
			// completed or missing downloads hide the bar, and other states keep the recycled
			// view's visibility.
			if (mDownload != null && mDownload.getStatus() != null
					&& Downloader.DOWNLOAD_STATUS.valueOf(mDownload.getStatus()) != Downloader.DOWNLOAD_STATUS.FAILED
					&& (Downloader.DOWNLOAD_STATUS.valueOf(mDownload.getStatus())) != Downloader.DOWNLOAD_STATUS.COMPLETED) {
				if (Downloader.DOWNLOAD_STATUS.valueOf(mDownload.getStatus()) == Downloader.DOWNLOAD_STATUS.IN_PROGRESS) {
					holder.appProgress.setVisibility(ProgressBar.VISIBLE);
					holder.appProgress.setProgress(downloadProgresses[position]);
				}
			} else {
				holder.appProgress.setVisibility(ProgressBar.GONE);
			}

			return convertView;
		}
	}

	// Launchapp on Grid Item click
	AdapterView.OnItemClickListener mGridItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// The holder comes from the tag set in getView, and its app field was set for this
			// position.
			AppListHolder holder = (AppListHolder) view.getTag();
			WebApp item = holder.app;
			onClickAppTile(item);

		}
	};

	@Override
	public void setTitleView(TextView titleView) {
		// Needs mChannelBean, so setChannel must come first.
		titleView.setText(mChannelBean.name);
	}

	@Override
	public void setHidddenApps(List<String> hiddenApps) {

	}

	@Override
	public void setEmptyView(View webChannelEmptyView) {
		// Row mode has no empty view, so the call is ignored there.
		if (mFillType == FILL_TYPE.GRID) {
			mGridView.setEmptyView(webChannelEmptyView);
		}
	}

	@Override
	public void setChannel(ChannelBean channelBean) {
		mChannelBean = channelBean;
	}

	@Override
	public int getRowViewId() {
		return R.layout.channel_row2;
	}

	/**
	 * EventBus delivers onEventMainThread methods on the main thread, so these handlers may touch
	 * views directly.
	 */
	public void onEventMainThread(
			Event.AppInstallEvent appInstallEvent) {
		refreshRowContainingPkg(appInstallEvent.pkg);
	}

	public void onEventMainThread(
			Event.AppInstallFailedEvent appInstallFailedEvent) {
		refreshRowContainingPkg(appInstallFailedEvent.pkgName);
	}

	public void onEventMainThread(
			Event.AppInstallCancelledEvent appInstallCancelledEvent) {
		refreshRowContainingPkg(appInstallCancelledEvent.pkgName);
	}

	public void onEventMainThread(
			Event.DownloadFailedEvent downloadFailedEvent) {
		Download download = downloadFailedEvent.download;
		// Events without a download are ignored.
		if (download != null) {
			refreshRowContainingPkg(download.getAppPkgName());
		}
	}

	/**
	 * Null or empty names are ignored. The row is rebuilt (the grid redrawn) once per matching entry.
	 */
	private void refreshRowContainingPkg(String pkgName) {
		if (!Strings.isNullOrEmpty(pkgName)) {
			mLock.readLock().lock();
			for (WebApp webApp : mWebApps) {
				if (webApp.pkg.equals(pkgName)) {
					// Grid mode only notifies the adapter, while row mode rebuilds every tile.
					if (mFillType == FILL_TYPE.GRID) {
						mWebChannelGridAdapter.notifyDataSetChanged();
					} else {
						fillChannelRow();
					}
				}
			}
			mLock.readLock().unlock();
		}
	}

}
