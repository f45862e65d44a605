/*
 * Builds the launcher's set of installed apps and shows it either as a full grid through a nested
 * BaseAdapter or as a short row of recently played tiles. refreshPackageList queries launcher
 * activities from PackageManager and filters them through a static skip set, feature bits from
 * Constants and a hidden-app list fetched from a bound service. It then sorts the survivors by
 * title into installedApps and a package-keyed map. setGridView or setChannelRow picks the fill
 * type before refresh is called; refresh then wires the grid, or fills the row from the
 * recently-launched table and pads it with installed apps up to a limit set by screen width. A
 * long press in the grid switches to an uninstall mode in which taps on non-system tiles open an
 * uninstall dialog instead of launching.
 */
package tv.teldelio.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirino.aidl.ISilentService;
import com.mirino.api.HCC;
import com.google.common.collect.Sets;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

import tv.teldelio.home.dao.RecentlyLaunched;
import tv.teldelio.home.dao.RecentlyLaunchedDao;
import tv.teldelio.home.data.ChannelBean;
import tv.teldelio.home.data.InstalledApp;
import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.db.DatabaseLoader;
import tv.teldelio.home.events.Event;
import tv.teldelio.home.utils.BackgroundUtils_;
import tv.teldelio.home.utils.Constants;
import tv.teldelio.home.utils.UIUtils;
import tv.teldelio.home.utils.Utils;

/**
 * installedApps and installedAppsMap are rebuilt together by refreshPackageList and read by both
 * the adapter and fillChannelRow. mFillType must be set through setGridView or setChannelRow
 * before refresh, because refresh, refreshHiddenList and setEmptyView all branch on it.
 */
@EBean
public class InstalledAppsGrid implements AppGridFiller {

    /**
     * DEFAULT launches on tap; UNINSTALLED_MODE marks non-system tiles as removable. The mode is
     * entered by a long press and can be changed back only through setInstalledAppsGridMode.
     */
    public enum InstalledAppsGridMode {
        UNINSTALLED_MODE, DEFAULT;
    }

    /**
     * Reads the outer installedApps list directly rather than a copy, so every rebuild of that
     * list has to be followed by notifyDataSetChanged, as refresh and refreshHiddenList do.
     */
    public class InstalledAppsGridAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;

        /**
         * Uses mContext at construction, so the context has to be set before the adapter is
         * created; a later setContext does not change this inflater.
         */
        public InstalledAppsGridAdapter() {
            layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return installedApps.size();
        }

        public Object getItem(int position) {
            return installedApps.get(position);
        }

        /**
         * The id is just the position, so ids shift whenever the title sort reorders the list.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled views can still carry another tile's uninstall-mode state. For that reason
         * every branch below sets alpha, cross visibility and animation explicitly. For example, a
         * view that was shaking for a user app and is reused for a system app needs
         * clearAnimation, or it would keep shaking.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final InstalledApp installedApp = installedApps.get(position);

            AppListHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.app_tile, parent, false);
                holder = new AppListHolder();
                holder.appIconView = (ImageView) convertView.findViewById(R.id.appIcon);
                holder.appNameView = (TextView) convertView.findViewById(R.id.appTitle);
                holder.crossView = (ImageView) convertView.findViewById(R.id.appDeleteBtn);
                convertView.setTag(holder);
            } else {
                holder = (AppListHolder) convertView.getTag();
            }

            holder.appIconView.setImageDrawable(installedApp.icon);
            holder.appNameView.setText(installedApp.title);
            // Rebound on every call so the click listener, which reads holder.app, acts on the app
            // currently shown rather than the one the view was first inflated for.
            holder.app = installedApp;

            // System apps never show the removal cross or the shake, even in uninstall mode.
            if (isSystemApp(holder.app)) {
                holder.appIconView.setAlpha(1.0f);
                holder.crossView.setVisibility(View.GONE);
                holder.appIconView.clearAnimation();
            } else {
                if (mInstalledAppsGridMode == InstalledAppsGridMode.UNINSTALLED_MODE) {
                    holder.appIconView.setAlpha(0.6f);
                    holder.crossView.setVisibility(View.VISIBLE);

                    // The animation is loaded and started on each bind, so a recycled tile
                    // restarts its shake from the beginning.
                    Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                    holder.appIconView.startAnimation(shake);
                } else {
                    holder.appIconView.setAlpha(1.0f);
                    holder.crossView.setVisibility(View.GONE);
                    holder.appIconView.clearAnimation();
                }
            }

            return convertView;
        }
    }

    /**
     * Used only for non-system packages that are not already restricted: these show unless the
     * third-party-store feature bit is set. Two of them are also in the base skip list, so for
     * those the earlier restricted check decides first.
     */
    public static final List<String> APP_STORE_PKGS = Arrays.asList("getjar.android.client", "me.onemobile.android", "com.amazon.venezia", "me.onemobile.lite.android");
    /**
     * Base skip list, copied into dontShowPackagesSet at the start of each refreshPackageList.
     * Feature bits then add to or remove from that copy.
     */
    public static String[] dontShowPackagesBluestacks = new String[]{
            "mpi.v23",
            "com.mirino.gamepophome",
            "com.android.vending",
            "com.google.android.gms",
            "com.google.android.gsf.login",
            "com.android.deskclock",
            "me.onemobile.android",
            "me.onemobile.lite.android",
            "android.rk.RockVideoPlayer.RockVideoPlayer",
            "com.mirino.chartapp",
            "com.mirino.setupapp",
            "com.android.gallery3d",
            "com.mirino.keymappingtool",
            "com.baidu.appsearch",
    };
    private final static String TAG = "bluestacksHome";
    private static final boolean DBG = false;
    private static String[] showPackages = {"com.android.chrome", "com.android.deskclock", "com.google.android.gm", "com.android.vending", "com.android.settings", "com.google.android.youtube", "com.mirino.s2p", "com.mirino.setupapp", "com.android.gallery3d"};
    public static List<String> showPackagesList = Arrays.asList(showPackages);
    /**
     * Packages here are shown even when they are system apps, as long as they are not hidden or in
     * the skip set, because the restricted check runs first.
     */
    private static String[] showPackagesAppPlayer = {"com.mirino.settings", "com.android.browser", "com.android.camera2"};
    public static List<String> showPackagesAppPlayerList = Arrays.asList(showPackagesAppPlayer);
    /**
     * Compares only the country code of the default locale with "CN"; the language is not checked.
     */
    public static boolean isLocaleSimplifiedChinese() {
        return (Locale.getDefault().getCountry().equals("CN"));
    }
    /**
     * Delegates to BackgroundUtils_ with the package and activity name; both the grid and the row
     * tiles launch through here.
     */
    public static void launchApp(Context context, InstalledApp app) {
        BackgroundUtils_.getInstance_(context).launchAppViaHCC(app.getActivityPkg(), app.getActivityName());
    }
    @Pref
    MyPrefs_ mPrefs;
    /**
     * Sorted by title, with one entry per launcher activity. The map is keyed by package, so when
     * a package has several launcher activities, put keeps the last one seen.
     */
    private List<InstalledApp> installedApps = new ArrayList<>();
    private Map<String, InstalledApp> installedAppsMap = new HashMap<>();
    private InstalledAppsGridAdapter mInstalledAppsGridAdapter;
    private InstalledAppsGridMode mInstalledAppsGridMode = InstalledAppsGridMode.DEFAULT;
    /**
     * In uninstall mode a tap on a non-system app opens UninstallDialog on AllAppsFullGrid's
     * instance. Every other tap launches, including taps on system apps in uninstall mode.
     */
    AdapterView.OnItemClickListener mGridItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            AppListHolder holder = (AppListHolder) view.getTag();
            if (mInstalledAppsGridMode == InstalledAppsGridMode.UNINSTALLED_MODE && (!isSystemApp(holder.app))) {
                UninstallDialog uninstallDialog = new UninstallDialog(AllAppsFullGrid.getInstance(), holder.app);
                uninstallDialog.show();
                // Applied after show; afterwards the dialog cannot be dismissed by touching
                // outside it.
                uninstallDialog.setCanceledOnTouchOutside(false);
            } else {
                onClickItem(holder.app);
            }
        }
    };
    /**
     * Acts only in DEFAULT. Returning true consumes the press so no click follows. Once in
     * uninstall mode it returns false and the mode stays as it is.
     */
    AdapterView.OnItemLongClickListener mGridItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean ret = false;
            if (mInstalledAppsGridMode == InstalledAppsGridMode.DEFAULT) {
                mInstalledAppsGridMode = InstalledAppsGridMode.UNINSTALLED_MODE;
                mInstalledAppsGridAdapter.notifyDataSetChanged();
                ret = true;
            }
            return ret;
        }
    };
    private double mDPIAdjustmentFactor = 1;
    private AppGridFiller.FILL_TYPE mFillType;
    private GridView mGridView;
    /**
     * -1 means the width is not yet measured; getMaxAllowedApps fills it on first use and then
     * caches it.
     */
    private int mScreenWidth = -1;
    private Context mContext;
    private ISilentService mSilentInstallService;
    /**
     * Starts empty and is replaced either by the service's list or by the cached set in shared
     * preferences.
     */
    private List<String> mHiddenApps = Collections.EMPTY_LIST;
    /**
     * Set while a bind is pending so that a second refreshHiddenList call does not bind again.
     */
    private boolean mIsBindingService = false;
    private View mChannelRow;
    /**
     * On connect the stub is stored and refreshHiddenList runs again, this time taking the fetch
     * branch. A hidden-list refresh is therefore two steps: the first call binds, and this
     * callback completes the fetch.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mSilentInstallService = ISilentService.Stub.asInterface(iBinder);
            mIsBindingService = false;
            refreshHiddenList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSilentInstallService = null;
            mIsBindingService = false;
        }
    };

    /**
     * Starts the service bind at once through refreshHiddenList. mFillType is still unset at this
     * point, so the fill work happens in later calls.
     */
    public InstalledAppsGrid(Context context) {
        mContext = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDPIAdjustmentFactor = metrics.density;
        refreshHiddenList();
    }

    /**
     * Has three states: bind pending (do nothing), not bound (start a bind), or bound (fetch). A
     * successful fetch is written to the "s2pApps" preferences set, which fillChannelRow and the
     * failure path read. Synchronized so that concurrent calls see a consistent mIsBindingService.
     */
    private synchronized void refreshHiddenList() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("s2pApps", Context.MODE_PRIVATE);
        // A bind is already in flight; its onServiceConnected callback will call back in.
        if (mIsBindingService) {
        } else if (mSilentInstallService == null) {
            mIsBindingService = true;
            // An action-only intent is both started and bound with BIND_AUTO_CREATE, so the
            // service keeps running after the unbind in the finally block.
            Intent intent = new Intent("com.mirino.START_SILENT_INSTALL_MESSENGER");
            mContext.startService(intent);
            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            try {
                mHiddenApps = mSilentInstallService.getHiddenApps();
                sharedPreferences.edit().putStringSet("s2pApps", new HashSet<String>(mHiddenApps)).apply();
                if (mFillType == FILL_TYPE.GRID) {
                    refreshPackageList();
                    mInstalledAppsGridAdapter.notifyDataSetChanged();
                } else {
                    fillChannelRow();
                }
            } catch (Exception ex) {
                Log.d(TAG, "exception in refresh Hidden list : " + ex);
                ex.printStackTrace();
                // Falls back to the set saved by the last successful fetch, or to an empty list if
                // none was ever saved.
                mHiddenApps = new ArrayList<>(sharedPreferences.getStringSet("s2pApps", new HashSet<String>()));
            } finally {
                // The reference is dropped after every fetch, failed or not, so each later call
                // binds again rather than reusing a connection.
                mContext.unbindService(mServiceConnection);
                mSilentInstallService = null;
            }
        }
    }

    /**
     * Static, so it is shared across instances. isSystemOrRestrictedPackage reads it, so
     * refreshPackageList must have run at least once before any filtering.
     */
    private static Set<String> dontShowPackagesSet;

    public void refreshPackageList() {
        // A fresh copy each time, so a package added by a feature bit in an earlier call does not
        // stay excluded after the bit is cleared.
        dontShowPackagesSet = Sets.newHashSet(dontShowPackagesBluestacks);

        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        installedApps.clear();
        installedAppsMap.clear();

        // Each set feature bit below adds one more package to the skip set.
        if ((Constants.getAppsFeaturesBit(mContext) & HCC.BST_DO_NOT_SHOW_S2P) != 0) {
            dontShowPackagesSet.add("com.mirino.s2p");
        }
        if ((Constants.getAppsFeaturesBit(mContext) & HCC.BST_DO_NOT_SHOW_BST_STORE) != 0) {
            dontShowPackagesSet.add("com.pop.store");
        }
        if ((Constants.getAppsFeaturesBit(mContext) & HCC.BST_DO_NOT_SHOW_BST_GPS) != 0) {
            dontShowPackagesSet.add("com.solvero.locationprovider");
        }
        // isFeatureShowGP gates whether the setting applies at all, and featureShowGP chooses
        // between removing and adding. When the gate is off, the base list keeps
        // com.android.vending excluded.
        if (Constants.isFeatureShowGP(mContext)) {
            if(Constants.featureShowGP(mContext)){
                dontShowPackagesSet.remove("com.android.vending");
            } else {
                if(!dontShowPackagesSet.contains("com.android.vending")) {
                    dontShowPackagesSet.add("com.android.vending");
                }
            }
        }

        // MAIN plus LAUNCHER yields one ResolveInfo per launcher activity, so one package can add
        // several entries to installedApps.
        List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : ris) {
            InstalledApp app = new InstalledApp();
            app.ri = ri;
            if (!isSystemOrRestrictedPackage(app)) {
                app.title = ri.loadLabel(pm).toString();
                app.icon = UIUtils.getIconFromActivityInfo(app.getPkg(), app.ri, mContext);
                installedApps.add(app);
                installedAppsMap.put(app.getPkg(),app);

            }
        }

        // String.compareTo is case-sensitive and compares code points. So "Zoo" sorts before
        // "apple", because uppercase letters have lower values.
        Collections.sort(installedApps, new Comparator<InstalledApp>() {

            @Override
            public int compare(InstalledApp lhs, InstalledApp rhs) {
                return lhs.title.compareTo(rhs.title);
            }
        });

    }

    /**
     * Opens AllAppsFullGrid_ for the INSTALLED channel in a new task. The transition call casts
     * mContext to Activity, so row mode needs an Activity context.
     */
    private void setupMoreApps() {

        LinearLayout moreAppsTile = (LinearLayout) mChannelRow.findViewById(R.id.allAppsTile);
        Utils.setHoverListener((LinearLayout)moreAppsTile.findViewById(R.id.innerContainer), mContext);
        moreAppsTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AllAppsFullGrid_.intent(mContext).channelName(mContext.getResources().getString(R.string.played_apps)).channelType(ChannelBean.ChannelType.INSTALLED).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();

                ((Activity) mContext).overridePendingTransition(R.anim.slideinfromright, R.anim.slideout_left);
            }


        });

    }

    /**
     * Tests the FLAG_SYSTEM bit on the app's ApplicationInfo.
     */
    private boolean isSystemApp(InstalledApp app) {
        return (app.ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Returns true to exclude a package. The order of checks is: hidden or skip set; the explicit
     * show list; two packages gated by feature bits; then any remaining system app is excluded;
     * finally store and help packages are gated by their bits, and other user apps are shown. For
     * example, a system package in showPackagesAppPlayer is shown, but the same package in
     * mHiddenApps is not.
     */
    private boolean isSystemOrRestrictedPackage(InstalledApp app) {
        String packageName = app.getPkg();
        boolean system = false;
        if ((app.ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            system = true;
        }
        boolean restricted = mHiddenApps.contains(packageName) || dontShowPackagesSet.contains(packageName);

        if (restricted) {
            return true;
        } else if (showPackagesAppPlayerList.contains(packageName)) {
            return false;
        }
        else if(packageName.matches("com.mirino.searchapp")){
            if ((Constants.getAppsFeaturesBit(mContext) & HCC.BST_DO_NOT_SHOW_BST_SEARCH_APP) == 0) {
                return false;
            } else {
                return true;
            }
        }
        else if(packageName.matches("com.pop.store")){
            if ((Constants.getAppsFeaturesBit(mContext) & HCC.BST_DO_NOT_SHOW_BST_STORE) == 0) {
                return false;
            } else {
                return true;
            }
        }
        else {
            // System apps not allowed by an earlier branch are excluded here.
            if (system) {
                return true;
            } else {
                if(APP_STORE_PKGS.contains(packageName)) {
                    if ((Constants.getAppsFeaturesBit(mContext) & HCC.BST_DO_NOT_SHOW_THIRD_PARTY_APP_STORES) == 0) {
                        return false;
                    } else {
                        return true;
                    }
                }
                else if(packageName.matches("com.mirino.help")){
                    if ((Constants.getAppsFeaturesBit(mContext) & HCC.BST_DO_NOT_SHOW_HELP_APP) == 0) {
                        return false;
                    } else {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    /**
     * refreshHiddenList may only start a bind, so the list is first rebuilt with the current
     * mHiddenApps and rebuilt again when the service callback arrives. Grid mode creates a new
     * adapter and rebinds both listeners each time. Row mode sets up the fixed search and
     * more-apps tiles and then fills the row.
     */
    @Override
    public void refresh() {
        refreshHiddenList();
        refreshPackageList();
        if (mFillType == FILL_TYPE.GRID) {
            mInstalledAppsGridAdapter = new InstalledAppsGridAdapter();
            mGridView.setAdapter(getGridAdapter());
            mGridView.setOnItemClickListener(mGridItemClickListener);
            mGridView.setOnItemLongClickListener(mGridItemLongClickListener);
            mInstalledAppsGridAdapter.notifyDataSetChanged();
        } else {
            setupSearchApp();
            setupMoreApps();
            fillChannelRow();
        }
    }

    @Override
    public BaseAdapter getGridAdapter() {
        return mInstalledAppsGridAdapter;
    }

    @Override
    public void setGridView(GridView gridView) {
        mGridView = gridView;
        mFillType = FILL_TYPE.GRID;
    }

    /**
     * getDimension returns pixels for the current density; the int cast truncates them to size the
     * search icon.
     */
    private void setupSearchApp(){
        RelativeLayout firstRowContainer = (RelativeLayout) mChannelRow
                .findViewById(R.id.firstRowContainer);
        LinearLayout searchAppTile = (LinearLayout) firstRowContainer.findViewById(R.id.searchAppTile);
        searchAppTile.setFocusable(true);
        ImageView appIconView = (ImageView) searchAppTile.findViewById(R.id.appIcon);
        int defaultHeight = (int) (mContext.getResources().
                getDimension(R.dimen.app_tile_icon_height));
        int defaultWidth = (int) (mContext.getResources().
                getDimension(R.dimen.app_tile_icon_width));
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(defaultWidth, defaultHeight);
        appIconView.setLayoutParams(lp);
        appIconView.setImageResource(R.drawable.search);
        Utils.setHoverListener((View)appIconView.getParent(), mContext);
        TextView appTitleView = (TextView) searchAppTile.findViewById(R.id.appTitle);
        appTitleView.setText(R.string.search);
        appTitleView.setTypeface(null, Typeface.BOLD);
        searchAppTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity_.intent(mContext).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
            }
        });
    }

    /**
     * Recent launches come first, newest first. A launch becomes a tile only if its package is in
     * installedAppsMap, is not in the cached hidden set and has not been added already. The row is
     * then padded with installed apps in title order. index stays one more than the tile count.
     * With a limit of 4 and three recents, index reaches 4, one filler is added, and index becomes
     * 5.
     */
    private void fillChannelRow() {
        QueryBuilder queryBuilder = DatabaseLoader.getDaoSession(mContext).getRecentlyLaunchedDao().queryBuilder();
        List<RecentlyLaunched> recentlyPlayedApps = queryBuilder.orderDesc(RecentlyLaunchedDao.Properties.LastLaunched).list();
        int index = 1;
        try {
            Set<String> addedPkgs = new HashSet<String>();
            List<String> s2pApps = null;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("s2pApps", Context.MODE_PRIVATE);
            // Reads the set written by refreshHiddenList; it is null if nothing was ever saved,
            // which turns the hidden check below off.
            Set<String> s2pAppsSet = sharedPreferences.getStringSet("s2pApps", null);
            if (s2pAppsSet != null) {
                s2pApps = new ArrayList<String>(s2pAppsSet);
            }
            LinearLayout appsHolderLayout = (LinearLayout) mChannelRow.findViewById(R.id.installedAppRowLayout);
            // Cleared first so that a refill, such as the one after the remove dialog closes, does
            // not append duplicate tiles.
            appsHolderLayout.removeAllViews();

            for (RecentlyLaunched info : recentlyPlayedApps) {

                {
                    if(installedAppsMap.get(info.getPkgName())==null)
                        continue;
                    InstalledApp app = installedAppsMap.get(info.getPkgName());
                    try {
                        ComponentName comp = new ComponentName(info.getPkgName(),
                                info.getActivityName());
                        // Resolves the exact recorded activity so the tile shows its label and
                        // icon. The InstalledApp is the same object held in installedApps, so the
                        // grid sees the change too. An activity that no longer resolves (null)
                        // throws before the object changes.
                        ResolveInfo ri = mContext.getPackageManager().resolveActivity(new Intent().setComponent(comp), 0);
                        app.title = ri.loadLabel(mContext.getPackageManager()).toString();
                        app.icon = UIUtils.getIconFromActivityInfo(app.getPkg(), ri, mContext);
                        app.ri = ri;
                    } catch (Exception e) {
                        // On failure the map entry is kept unchanged, with its launcher-activity
                        // label and icon.
                        app = installedAppsMap.get(info.getPkgName());
                    }

                    try {
                        if (s2pApps != null && s2pApps.contains(app.getPkg())) {
                            continue;
                        }
                    } catch (NullPointerException ex) {
                        continue;
                    }
                    // Several records for the same package, for example for different activities,
                    // produce only one tile.
                    if (addedPkgs.contains(app.getPkg()))
                        continue;

                    addedPkgs.add(app.getPkg());

                    // Each tile has weight 1, so setting the sum to index before adding tile
                    // number index makes the tiles share the row equally.
                    appsHolderLayout.setWeightSum(index);
                    setupInstalledApp(appsHolderLayout, app);
                    index++;
                    // Stops once the limit is reached; the padding loop below then does not run.
                    if(index > getMaxAllowedApps()) {
                        break;
                    }
                }
            }

            if(index < getMaxAllowedApps() + 1) {
                for (InstalledApp app : installedApps) {
                    if(index <= getMaxAllowedApps()) {
                        String pkg = app.getPkg();
                        // Fillers skip hidden apps, apps already in the row, and any package under
                        // the com.mirino, com.android or tv.teldelio prefixes.
                        if (!mHiddenApps.contains(pkg) && !addedPkgs.contains(pkg) &&
                                (!pkg.startsWith("com.mirino")) && (!pkg.startsWith("com.android"))
                                && !(pkg.startsWith("tv.teldelio"))) {
                            addedPkgs.add(pkg);
                            appsHolderLayout.setWeightSum(index);
                            setupInstalledApp(appsHolderLayout, app);
                            index++;
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inflates one row tile with no parent, at width 0 and weight 1. The app is stored as the
     * holder's tag, and the click listener reads it back from there.
     */
    private void setupInstalledApp(LinearLayout rowlayout, final InstalledApp app) {
        // Get Layout Inflater
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate a UI from XML
        LinearLayout appLayout = (LinearLayout) inflater.inflate(
                R.layout.app_tile, null);

        final RelativeLayout appHolder = (RelativeLayout) appLayout
                .findViewById(R.id.innerContainer);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        appLayout.setLayoutParams(params);
        final ImageView appIconView = (ImageView) appLayout
                .findViewById(R.id.appIcon);
        TextView appTitleView = (TextView) appLayout.findViewById(R.id.appTitle);
        final ImageView crossView = (ImageView) appLayout.findViewById(R.id.appDeleteBtn);
        appHolder.findViewById(R.id.innerContainer).setBackgroundResource(R.drawable.image_background);

        appIconView.setImageDrawable((app.icon));
        appTitleView.setText(app.title);
        appHolder.setTag(app);
        appHolder.setFocusable(true);
        appHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstalledApp app = (InstalledApp) v.getTag();
                onClickItem(app);

            }
        });
        // Only apps with a launch count above 0 enter removal state. The press then replaces the
        // click listener, so the next tap opens RemoveFromRecentlyPlayedDialog instead of
        // launching. Returning false for other apps lets the release still count as a tap, which
        // launches the app.
        appHolder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean ret = false;
                DbHelper dbHelper = new DbHelper(getContext());
                if(dbHelper.getLaunchCount(app) > 0) {
                    crossView.setVisibility(View.VISIBLE);
                    appIconView.setAlpha(0.6f);
                    Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                    appIconView.startAnimation(shake);
                    appHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            appIconView.setAlpha(1.0f);
                            appIconView.clearAnimation();
                            crossView.setVisibility(View.GONE);
                            RemoveFromRecentlyPlayedDialog removeFromRecentlyPlayedDialog = new RemoveFromRecentlyPlayedDialog(TeldeLioMain.mTeldelioMainInstance, app);
                            removeFromRecentlyPlayedDialog.show();
                            removeFromRecentlyPlayedDialog.setCanceledOnTouchOutside(false);
                            removeFromRecentlyPlayedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // Refilling rebuilds every tile, which restores the normal
                                    // click listener on the tile that was in removal state.
                                    fillChannelRow();
                                }
                            });
                        }
                    });
                    ret = true;
                }
                return ret;
            }
        });
        Utils.setHoverListener((View)appIconView.getParent(), mContext);
        rowlayout.addView(appLayout);
    }

    /**
     * Maps screen width to a tile limit: 1600 and above gives 6, 1280 gives 5, 1024 gives 4, and
     * anything narrower gives 3. For example, a width of 1366 gives 5 and 800 gives 3. The width
     * is measured once and cached.
     */
    private int getMaxAllowedApps(){
        if(mScreenWidth == -1) {
            WindowManager w = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            android.graphics.Point size = new android.graphics.Point();
            d.getSize(size);
            mScreenWidth = size.x;
        }
        int MAX_ALLOWED_APPS = 3;
        if(mScreenWidth >= 1600){
            MAX_ALLOWED_APPS = 6;
        } else if (mScreenWidth >= 1280){
            MAX_ALLOWED_APPS = 5;
        } else if(mScreenWidth >= 1024){
            MAX_ALLOWED_APPS = 4;
        }
        return MAX_ALLOWED_APPS;
    }

    /**
     * Download progress is not shown in this grid, so this is a no-op.
     */
    @Override
    public void updateProgress(Event.DownloadProgressEvent progressEvent) {

    }

    public InstalledAppsGridMode getInstalledAppsGridMode() {
        return mInstalledAppsGridMode;
    }

    /**
     * The only way to leave uninstall mode. It refreshes the grid only when an adapter already
     * exists.
     */
    public void setInstalledAppsGridMode(InstalledAppsGridMode installedAppsGridMode) {
        this.mInstalledAppsGridMode = installedAppsGridMode;
        if (mInstalledAppsGridAdapter != null) {
            mInstalledAppsGridAdapter.notifyDataSetChanged();
        }
    }

    private void onClickItem(InstalledApp app) {
        launchApp(mContext, app);
    }

    /**
     * Selects row mode; refresh then fills this view instead of a grid.
     */
    @Override
    public void setChannelRow(View channelRow) {
        mChannelRow = channelRow;
        mFillType = FILL_TYPE.ROW;
    }

    @Override
    public void setTitleView(TextView titleView) {
        titleView.setText(R.string.recently_played);
    }

    /**
     * Has effect only in grid mode; in row mode the view is ignored.
     */
    @Override
    public void setEmptyView(View emptyView) {
        if (mFillType == FILL_TYPE.GRID) {
            mGridView.setEmptyView(emptyView);
        }
    }

    /**
     * This filler builds its contents from installed apps and takes no channel, so a call always
     * throws.
     */
    @Override
    public void setChannel(ChannelBean channel) {
        throw new UnsupportedOperationException("Not implemented for InstalledAppsGrid");
    }

    @Override
    public int getRowViewId() {
        return R.layout.channel_row_installed_apps;
    }

    /**
     * View holder stored as a grid tile's tag. The grid click listener reads holder.app from it to
     * decide between launching and uninstalling.
     */
    public class AppListHolder {
        public ImageView appIconView;
        public ImageView crossView;
        public TextView appNameView;
        public InstalledApp app;
    }

    public Context getContext() {
        return mContext;
    }

    public void setHidddenApps(List<String> apps) {

    }

    /**
     * Replaces the context for later calls; an adapter that already exists keeps the inflater it
     * was built with.
     */
    public void setContext(Context context) {
        this.mContext = context;
    }
}
