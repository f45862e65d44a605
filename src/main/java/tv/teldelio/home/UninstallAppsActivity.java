/*
 * Lists non-system launcher apps with checkboxes so several can be removed in one batch through
 * Rooted.exec running "pm uninstall", and draws a two-slice pie of space freed or to be freed
 * against space still used. onResume starts a cycle: startRendering builds the exclusion set,
 * refreshHiddenList binds a remote service, reads its hidden-package list and unbinds, then
 * fetchAppList joins launcher apps with recent-launch records off the UI thread and hands the
 * result to populateAppList and renderPieChart on the UI thread. mCheckedState holds the selection
 * shared by the list rows, the pie chart and the uninstall button, and each finished uninstall
 * batch restarts the same cycle.
 */
package tv.teldelio.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirino.aidl.ISilentService;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import tv.teldelio.home.dao.RecentlyLaunched;
import tv.teldelio.home.dao.RecentlyLaunchedDao;
import tv.teldelio.home.data.InstalledApp;
import tv.teldelio.home.data.RecentlyLaunchedInstalledApps;
import tv.teldelio.home.db.DatabaseLoader;
import tv.teldelio.home.utils.Rooted;
import tv.teldelio.home.utils.UIUtils;

@EActivity
public class UninstallAppsActivity extends Activity {

    public final static String INTENT_ACTION = "tv.teldelio.action.LAUNCH_APP_UNINSTALL";

    private static final String TAG = "bluestacksHome";
    /**
     * Package name to checked flag for each listed app. It is created on the first fetchAppList,
     * every listed package is put back to false on each later fetch, and an entry is removed when
     * its package uninstalls successfully. The adapter and renderPieChart unbox these values, so
     * each listed package needs an entry.
     */
    private Map<String, Boolean> mCheckedState;
    @ViewById(R.id.appsList)
    protected ListView mAppListView;
    @ViewById(R.id.uninstallButton)
    protected Button mUninstallButton;
    @ViewById(R.id.cancelButton)
    protected Button mCancelButton;
    @ViewById(R.id.pieChart)
    protected RelativeLayout mPieChartView;
    @ViewById(R.id.freeSpace)
    protected TextView mFreeSpace;
    @ViewById(R.id.usedSpace)
    protected TextView mUsedSpace;
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private AppListAdapter mListAdapter;
    /**
     * Number of apps pre-checked when the list loads; at 0 the test in fetchAppList never passes,
     * so every app starts unchecked.
     */
    private final int DEFAULT_CHECKED_SIZE = 0;
    /**
     * Binder proxy for the hidden-apps service, non-null only between onServiceConnected and the
     * unbind in refreshHiddenList.
     */
    private ISilentService mSilentInstallService;
    /**
     * True after a successful bindService that has not been undone yet; onDestroy relies on it to
     * unbind.
     */
    private boolean mBound;
    private List<RecentlyLaunchedInstalledApps> mInstalledApps = new
            ArrayList<>();
    private Set<String> dontShowPackagesSet;
    /**
     * Package name to list entry; uninstallApp reads appSizeOnDisk from here to total the freed
     * space.
     */
    private Map<String, RecentlyLaunchedInstalledApps> mInstalledAppsMap = new HashMap<String, RecentlyLaunchedInstalledApps>();
    /**
     * Bytes freed by uninstalls since the last onResume, added to the free slice of the pie chart;
     * being static, it is shared by every instance of this activity.
     */
    private static float mUninstalledAppSpace = 0;
    /**
     * Packages the service reports as hidden; starts empty so filtering works before the first
     * read.
     */
    private List<String> mHiddenApps = Collections.emptyList();
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Each connection triggers exactly one read of the hidden list, and that read unbinds
            // and clears this field again.
            mSilentInstallService = ISilentService.Stub.asInterface(binder);
            refreshHiddenList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSilentInstallService = null;
        }
    };
    View.OnClickListener mUninstallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Collects every package whose flag in mCheckedState is true.
            final List<String> appsToUninstall = new ArrayList<>();
            for (Map.Entry<String, Boolean> checkedState : mCheckedState.entrySet()) {
                boolean isChecked = checkedState.getValue();
                if (isChecked) {
                    String pkg = checkedState.getKey();
                    appsToUninstall.add(pkg);
                }
            }
            if (!appsToUninstall.isEmpty()) {
                //Call the uninstall on multiple apps first before show the dialog
                uninstallApp(appsToUninstall);
                String msg = getResources().getString(R.string.removing_apps);
                mProgressDialog = ProgressDialog.show(UninstallAppsActivity.this,
                        msg, "", true, false);
            } else {
                // With nothing checked only a toast is shown and no uninstall runs.
                Toast.makeText(UninstallAppsActivity.this,
                        R.string.uninstall_toast, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Maps a slice index to a color resource: 0 gives R.color.usedSpace, 1 gives
     * R.color.availableSpace, and any other index throws ArrayIndexOutOfBoundsException.
     */
    public static int getColor(Context context, int position) {
        final int[] colors = new int[]{
                R.color.usedSpace,
                R.color.availableSpace,
        };
        return context.getResources().getColor(colors[position]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall_view);
        mContext = this;
    }

    /**
     * Runs once the annotated views are bound, so the buttons are non-null here, unlike in
     * onCreate.
     */
    @AfterViews
    protected void onReady() {
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mUninstallButton.setOnClickListener(mUninstallOnClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the freed-space total so a new visit charts only the current apps, then reloads
        // everything.
        mUninstalledAppSpace = 0;
        startRendering();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed before the service connected: the binding is still held.
        if (mBound) {
            mContext.unbindService(mServiceConnection);
        }
    }

    @UiThread
    protected void startRendering() {
        // Rebuilt on every cycle; isSystemOrRestrictedPackage dereferences this set, so it must
        // exist before fetchAppList or refreshInstalledPackageList runs.
        dontShowPackagesSet = Sets.newHashSet(InstalledAppsGrid.dontShowPackagesBluestacks);
        refreshHiddenList();
    }

    @UiThread
    protected void changeProgressDialogMessage(String pkg) {
        // Posted to the UI thread from the uninstall loop; shows the label of the package about to
        // be removed, or "(unknown)" if the package manager no longer finds it.
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(pkg, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String applicationName = (ai != null ? pm.getApplicationLabel(ai)
                : "(unknown)").toString();
        mProgressDialog.setMessage(getResources().getString(R.string.removing).toString() + " " + applicationName);
    }

    /**
     * Runs in the background, one package at a time in list order. A package counts as removed
     * only when the shell output contains "success" in any case; only then is its size added and
     * its checkbox entry dropped. Example: removing apps of 10 MB and 30 MB where the second fails
     * adds 10 MB to mUninstalledAppSpace.
     */
    @Background
    protected void uninstallApp(List<String> pkgs) {
        float appSize = 0;
        float totalAppSize = 0;
        for (String pkg : pkgs) {
            changeProgressDialogMessage(pkg);
            String result = Rooted.exec("pm uninstall " + pkg);

            if (result != null && result.toLowerCase().contains("success")) {
                // Needs the package in mInstalledAppsMap, which holds the list that was shown when
                // the button was pressed.
                appSize = mInstalledAppsMap.get(pkg).appSizeOnDisk;
                totalAppSize += appSize;
                mCheckedState.remove(pkg);
                Log.d(TAG, "Successfully uninstalled " + pkg);
            }
        }
        mUninstalledAppSpace += totalAppSize;
        // Restarts the bind, read and fetch cycle, which rebuilds the list and, in
        // populateAppList, dismisses the progress dialog.
        startRendering();
    }

    /**
     * The first call only binds the service. The hidden list must be read before fetchAppList,
     * because fetchAppList filters on mHiddenApps. On an exception mHiddenApps keeps its previous
     * value. The service is unbound after every read, so the next call binds again.
     */
    private void refreshHiddenList() {
        if (mSilentInstallService == null) {
            Intent intent = new Intent("com.mirino.START_SILENT_INSTALL_MESSENGER");
            // The result is kept so onDestroy can release a binding that never connected;
            // onServiceConnected calls back into this method to do the read.
            mBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            try {
                mHiddenApps = mSilentInstallService.getHiddenApps();
            } catch (Exception e) {

            } finally {
                mContext.unbindService(mServiceConnection);
                mBound = false;
                mSilentInstallService = null;
            }
            // fetchAppList only schedules background work, so the log line below runs before the
            // new list is built.
            fetchAppList();
            Log.e(TAG, "Hidden list size " + mHiddenApps.size());
        }
    }

    @Background
    protected void fetchAppList() {
        RecentlyLaunchedDao recentlyLaunchedDao = DatabaseLoader
                .getDaoSession(mContext)
                .getRecentlyLaunchedDao();
        List<RecentlyLaunched> recentlyLaunchedDBList = recentlyLaunchedDao.queryBuilder()
                .orderAsc(RecentlyLaunchedDao.Properties.LastLaunched).list();
        Map<String, RecentlyLaunched> recentlyLaunchedMap = new HashMap<>();

        for (RecentlyLaunched recentlyLaunched : recentlyLaunchedDBList) {
            // Rows come oldest first, so for a package with several rows the map keeps the most
            // recent one.
            recentlyLaunchedMap.put(recentlyLaunched.getPkgName(), recentlyLaunched);
        }

        List<RecentlyLaunchedInstalledApps> apps = new ArrayList<>();
        Map<String, RecentlyLaunchedInstalledApps> appsMap = new HashMap<>();

        List<InstalledApp> installedApps = refreshInstalledPackageList();

        if (installedApps.size() == 0) {
            // finish() only schedules the activity to close; this method carries on with the empty
            // list.
            finish();
        }

        for (InstalledApp installedApp : installedApps) {
            boolean shouldShow = !isSystemOrRestrictedPackage(installedApp);
            if (shouldShow) {
                RecentlyLaunchedInstalledApps recentlyLaunchedInstalledApp
                        = new RecentlyLaunchedInstalledApps(installedApp,
                        recentlyLaunchedMap.get(installedApp.getPkg()), this);
                // A package with several launcher activities yields several entries; put returns
                // the earlier value for a repeated package, so only the first is added to the list
                // while the map keeps the last.
                if (appsMap.put(installedApp.getPkg(),
                        recentlyLaunchedInstalledApp) == null) {
                    apps.add(recentlyLaunchedInstalledApp);
                }

                // Never-launched apps come first, then the rest by lastLaunched ascending, so the
                // least recently used lead. Example: A never launched, B at 5 and C at 2 sort to
                // A, C, B.
                Collections.sort(apps, new Comparator<RecentlyLaunchedInstalledApps>() {
                    @Override
                    public int compare(RecentlyLaunchedInstalledApps lhs,
                                       RecentlyLaunchedInstalledApps rhs) {
                        return lhs.hasNeverLaunched() ? (rhs.hasNeverLaunched() ? 0 : -1) : rhs.hasNeverLaunched() ? 1 :
                                lhs.lastLaunched.compareTo(rhs.lastLaunched);
                    }
                });
            }
        }

        //Initialize the list of check boxes.
        if (mCheckedState == null) {
            mCheckedState = new HashMap<>();
        }

        int currentCheckedSize = DEFAULT_CHECKED_SIZE;
        for (RecentlyLaunchedInstalledApps app : apps) {
            boolean check = false;

            // Checks apps in sort order while the counter is below DEFAULT_CHECKED_SIZE; both
            // start at 0, so every app is put as unchecked.
            if (currentCheckedSize++ < DEFAULT_CHECKED_SIZE)
                check = true;

            mCheckedState.put(app.getPkg(), check);
        }

        populateAppList(apps, appsMap);
        renderPieChart();
    }

    @UiThread
    protected void populateAppList(List<RecentlyLaunchedInstalledApps> apps,
                                   Map<String, RecentlyLaunchedInstalledApps> appsMap) {
        // Assigned on the UI thread because the adapter reads these fields directly while drawing
        // rows.
        mInstalledApps = apps;
        mInstalledAppsMap = appsMap;
        // One adapter is reused across refreshes; notifyDataSetChanged below makes it redraw from
        // the new fields.
        if (mListAdapter == null) {
            mListAdapter = new AppListAdapter();
        }
        mAppListView.setAdapter(mListAdapter);
        mAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tag is the holder set in getView; its app field identifies the row's
                // package.
                AppListHolder holder = (AppListHolder) v.getTag();
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                checkBox.toggle();

                // The toggled checkbox is the source of the new flag, so the map and the row stay
                // in step.
                mCheckedState.put(holder.app.getPkg(), checkBox.isChecked());

                //Refresh the pie chart information.
                renderPieChart();
            }
        });

        mListAdapter.notifyDataSetChanged();

        // Closes the dialog opened by the uninstall button once the refreshed list is in place.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void refreshAppList() {
        fetchAppList();
    }

    @UiThread
    protected void renderPieChart() {
        // Free space is the bytes already freed this visit plus the size of each checked app; used
        // space is the size of each unchecked app. Example: 100 MB freed, a checked 50 MB app and
        // unchecked apps totalling 150 MB give 150 against 150, two half circles.
        float freeSpace = 0;
        float usedSpace = 0;
        freeSpace += mUninstalledAppSpace;
        for (RecentlyLaunchedInstalledApps app : mInstalledApps) {
            if (mCheckedState.get(app.getPkg())) {
                freeSpace += app.appSizeOnDisk;
            } else {
                usedSpace += app.appSizeOnDisk;
            }
        }

        float[] sizes = {freeSpace, usedSpace};

        // A new chart view replaces the old one on each call; its constructor also rewrites the
        // two legend labels.
        PieChartView pieChartView = new PieChartView(this, sizes);
        mPieChartView.removeAllViews();
        mPieChartView.addView(pieChartView);
    }

    /**
     * Queries activities for MAIN plus LAUNCHER, skips excluded packages before loading labels and
     * icons, and returns one entry per launcher activity, so a package can appear more than once.
     */
    public List<InstalledApp> refreshInstalledPackageList() {
        PackageManager pm = mContext.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<InstalledApp> installedApps = new ArrayList<>();

        // Query for the list of apps which can be displayed in the launcher.
        installedApps.clear();

        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo resolveInfo : resolveInfoList) {
            InstalledApp installedApp = new InstalledApp();
            installedApp.ri = resolveInfo;
            if (isSystemOrRestrictedPackage(installedApp))
                continue;
            installedApp.title = resolveInfo.loadLabel(pm).toString();
            installedApp.icon =
                    UIUtils.getIconFromActivityInfo(installedApp.getPkg(),
                            installedApp.ri, mContext);
            installedApps.add(installedApp);
        }

        return installedApps;
    }

    /**
     * Excluded when the app has FLAG_SYSTEM, when the service listed it as hidden, or when it is
     * in the fixed set from InstalledAppsGrid.
     */
    private boolean isSystemOrRestrictedPackage(InstalledApp installedApp) {
        return (installedApp.ri.activityInfo.applicationInfo.flags &
                ApplicationInfo.FLAG_SYSTEM) != 0 || mHiddenApps.contains(installedApp.getPkg()) ||
                dontShowPackagesSet.contains(installedApp.getPkg());
    }

    /**
     * Values are turned into degrees once, in the constructor; onDraw only lays the slices out.
     */
    public class PieChartView extends View {
        private float[] mValueDegree;
        float startAngle = 0;
        RectF rectf;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public PieChartView(Context context, float[] values) {
            super(context);

            // Labels are reset first, so a zero value shows the bare label without a size.
            mFreeSpace.setText(getResources().getString(R.string.free_space));
            mUsedSpace.setText(getResources().getString(R.string.used_space));

            if (values[0] > 0) {
                String freeSpaceString = getResources().getString(R.string.free_space) + " (" + Formatter.formatFileSize(UninstallAppsActivity.this, (long)values[0]) +")";
                mFreeSpace.setText(freeSpaceString);
            }

            if (values[1] > 0) {
                String usedSpaceString = getResources().getString(R.string.used_space) + " (" + Formatter.formatFileSize(UninstallAppsActivity.this, (long)values[1]) +")";
                mUsedSpace.setText(usedSpaceString);
            }

            // calculateData rewrites the passed array in place; the loop then copies the degrees
            // into this view's own array.
            float[] degrees = calculateData(values);
            mValueDegree = new float[degrees.length];
            for (int i = 0; i < degrees.length; i++) {
                mValueDegree[i] = degrees[i];
            }
        }

        /**
         * Scales each value by 360 over the sum. Example: 150 and 50 give 270 and 90 degrees.
         */
        private float[] calculateData(float[] data) {
            float total = 0.0f;
            for (int i = 0; i < data.length; i++) {
                total += data[i];
            }

            for (int i = 0; i < data.length; i++) {
                data[i] = (data[i] / total) * 360.0f;
            }

            return data;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Uses the shorter canvas side so the pie stays circular, anchored at the top-left
            // corner.
            int side = canvas.getHeight();
            if (canvas.getWidth() < canvas.getHeight()) {
                side = canvas.getWidth();
            }

            rectf = new RectF(0, 0, side, side);

            // Start angle of each slice is the sum of the previous slices.
            startAngle = 0;
            // Example: sweeps of 90 and 270 draw slice 0 from 0 to 90 degrees and slice 1 from 90
            // around to 360, with drawArc angles running clockwise from three o'clock.
            for (int j = 0; j < mValueDegree.length; j++) {
                paint.setColor(getColor(UninstallAppsActivity.this, j));
                if (j == 0) {
                    canvas.drawArc(rectf, 0, mValueDegree[j], true, paint);
                } else {
                    startAngle += mValueDegree[j - 1];
                    canvas.drawArc(rectf, startAngle, mValueDegree[j], true, paint);
                }
            }
        }
    }

    /**
     * Caches one row's child views, plus the app it currently shows, on the row's tag.
     */
    public class AppListHolder {
        public ImageView appIconView;
        public TextView appNameView;
        public TextView appSizeView;
        public CheckBox checkBox;
        public RecentlyLaunchedInstalledApps app;
    }

    /**
     * Reads mInstalledApps live, so swapping that field and calling notifyDataSetChanged is enough
     * to show new data.
     */
    public class AppListAdapter extends BaseAdapter {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return mInstalledApps.size();
        }

        @Override
        public Object getItem(int position) {
            return mInstalledApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecentlyLaunchedInstalledApps installedApp = mInstalledApps.get(position);
            AppListHolder holder;
            View view = convertView;
            // Only new rows are inflated and searched for their children; recycled rows reuse the
            // holder stored on their tag.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.app_uninstall_tile, parent, false);
                holder = new AppListHolder();

                holder.appIconView = (ImageView) view.findViewById(R.id.appIcon);
                holder.appNameView = (TextView) view.findViewById(R.id.appTitle);
                holder.appSizeView = (TextView) view.findViewById(R.id.appSize);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                view.setTag(holder);
            } else {
                holder = (AppListHolder) view.getTag();
            }
            holder.appIconView.setImageDrawable(installedApp.icon);
            // Unboxes the flag, so the package must have an entry in mCheckedState; fetchAppList
            // puts one for each listed app.
            holder.checkBox.setChecked(mCheckedState.get(installedApp.getPkg()));
            holder.appSizeView.setText(Formatter.formatFileSize(mContext, installedApp.appSizeOnDisk));
            holder.appNameView.setText(installedApp.title);
            // Rebound on every call so a recycled row points at the app it now shows, which
            // onItemClick relies on.
            holder.app = installedApp;

            return view;
        }
    }
}
