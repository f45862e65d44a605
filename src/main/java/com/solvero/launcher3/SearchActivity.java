/*
 * An Android activity that searches launchable non-system apps plus a catalog of offered apps, and
 * shows up to 24 matches in a six-column grid. onCreate builds the candidate list from installed
 * apps first and then from the cached APPS.json catalog; if that file is missing or unreadable,
 * DownloadJson fetches it and reruns the current query. Each text change filters the candidates by
 * name, package suffix, full package or keywords, and drops packages that the bound silent-install
 * service reports as hidden. Clicking a result does one of five things: launch the installed app,
 * start S2P setup, download the APK and install it through a root shell, open a landing URL, or
 * open the Play Store details page. The search button opens a Play Store search for the typed text
 * instead.
 */
package com.solvero.launcher3;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirino.aidl.ISilentService;
import com.mirino.api.HCC;
import com.mirino.utils.GoogleMarketHelper;
import com.mirino.utils.Misc;
import com.mirino.utils.S2PHelper;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.solvero.launcher3.custom.Constant;
import tv.teldelio.home.utils.Rooted;
import com.solvero.launcher3.custom.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {
    public static final String TAG = "SearchActivity";

    EditText mSearchText;
    GridView mSearchGrid;
    Button mSearchButton;

    MyAdapter mGridAdapter;
    /**
     * Every search candidate, in insertion order: installed launcher apps first, then catalog
     * entries. Each package appears at most once, because mPackageNames keys are checked before
     * every add.
     */
    List<AppModel> mChannelApps = new ArrayList<AppModel>();
    /**
     * Current matches. This same list instance is handed to MyAdapter, so it must be changed in
     * place with clear and add, followed by notifyDataSetChanged, and never reassigned.
     */
    List<AppModel> mSearchedApps = new ArrayList<AppModel>();
    /**
     * Keys mark the packages already in mChannelApps. Values start as null and are later replaced
     * by a Drawable or a Bitmap once getView obtains an icon, so the map also serves as the icon
     * cache.
     */
    HashMap<String, Object> mPackageNames = new HashMap<String, Object>();
    public static HashMap<String, Context> cacheContext = new HashMap<String, Context>();

    /**
     * Compared as a string; when it is not "true", parseJson drops catalog entries that carry a
     * CDN URL.
     */
    boolean isAppPlayer = StatsUtility.isDefaultDevice().equals("true");

    private GoogleMarketHelper googleMarketHelper;
    private S2PHelper s2pHelper;

    /**
     * Catalog file name in the app's private files directory; DownloadJson writes it and readJson
     * reads it.
     */
    public static final String APPS = "APPS.json";

    /**
     * Stays null until onServiceConnected runs. Binding is asynchronous, so searches typed before
     * then skip the hidden-package filter.
     */
    private ISilentService mSilentInstallService;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mSilentInstallService = ISilentService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            mSilentInstallService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_app);
        mSearchText = (EditText) findViewById(R.id.editTextSearchBox);
        mSearchGrid = (GridView) findViewById(R.id.gridViewSearchResult);
        // Six columns; with the 24-result cap this gives at most four full rows.
        mSearchGrid.setNumColumns(6);
        mSearchButton = (Button) findViewById(R.id.searchPlay);
        googleMarketHelper = new GoogleMarketHelper(this);
        s2pHelper = new S2PHelper(this);
        mSearchText.addTextChangedListener(mSearchTextWatcher);
        mGridAdapter = new MyAdapter(this, mSearchedApps);
        mSearchGrid.setAdapter(mGridAdapter);
        // Installed apps are added before the catalog, so when a package is in both, the installed
        // entry wins the mPackageNames de-duplication.
        fillChannelAppsWithInstalledApps();
        // Returns null when the file is absent, unparseable or skipped by the SDK check. In the
        // absent and corrupt cases readJson has already started DownloadJson, whose onPostExecute
        // fills the list later.
        JSONArray jsonArray = readJson();
        Intent i = new Intent("com.mirino.START_SILENT_INSTALL_MESSENGER");
        // The service arrives later through mServiceConnection, so mSilentInstallService is still
        // null for the rest of onCreate.
        bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (jsonArray != null) {
            parseJson(jsonArray);
            mGridAdapter.notifyDataSetChanged();
        }

        // Runs on every layout pass of the grid's tree, so focus returns to the search box each
        // time the results relayout.
        mSearchGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mSearchText.requestFocus();
            }
        });
        mSearchGrid.setVerticalFadingEdgeEnabled(true);
        // Each cell's view carries its Holder as its tag, and performClickOnSearchResult reads the
        // AppModel from it.
        mSearchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                performClickOnSearchResult(view);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reassigned on every resume; setOnClickListener replaces the previous listener rather
        // than adding another one.
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Send google play app click stat
                boolean skipS2PCheck = false;

                // Reports the Play Store package itself as the clicked item, with isApp false,
                // before any checks.
                reportSearchAppClickEvent("com.android.vending", false);
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                goToMarket.setPackage("com.android.vending");

                // A true result means the latest store is missing, and nothing further happens. A
                // false result may still have started S2P setup as a side effect, and the market
                // search below then runs as well.
                if (!checkForS2P()) {
                    // True when the skip feature bit is set or the S2P package is absent.
                    skipS2PCheck = ((Constant.getAppsFeaturesBit(getApplicationContext()) & HCC.BST_SKIP_S2P_WHILE_LAUNCHING_APP) != 0 || !Misc.isPackageInstalled(getApplicationContext(),
                        "com.mirino.s2p"))
                        ? true : false;
                    // The add-account flow replaces the search only when S2P is skipped and the
                    // store is not activated. In every other case, including whenever S2P is in
                    // use, the search runs.
                    if (skipS2PCheck && !(new GoogleMarketHelper(getApplicationContext()).isMarketActivated())) {
                        AccountManager acm = AccountManager.get(getApplicationContext());
                        acm.addAccount("com.google", "ah", null, new Bundle(), SearchActivity.this, null, null);                    
                    } else {
                        // The tag holds the full query text last stored by the text watcher.
                        String search = (String) v.getTag();
                        goToMarket.setData(Uri.parse("market://search?q=" + search));
                        startActivity(goToMarket);
                    }
                }
            }
        });
        // Sends a launch stat for this screen, named with the package name plus a .searchapp
        // suffix, once per resume.
        Utils.getInstance(getApplicationContext()).
                sendAppClickStatToCloud(getPackageName() + ".searchapp");
    }

    // When S2P is in use: returns true if the latest Play store is missing,
    // otherwise starts the S2P setup if Play is not activated or not mapped yet
    private boolean checkForS2P() {
        boolean exit = false;
        // Acts only when the skip bit is clear and the S2P package is installed; otherwise it
        // returns false with no side effects.
        if (!((Constant.getAppsFeaturesBit(getApplicationContext()) & HCC.BST_SKIP_S2P_WHILE_LAUNCHING_APP) != 0 ) &&
         (Misc.isPackageInstalled(this, "com.mirino.s2p"))) {
            if(!Utils.isLatestMarketInstalled(SearchActivity.this)) {
                Log.d(TAG, "Play not installed,exiting...");
                exit = true;
            } else if (Utils.isLatestMarketInstalled(SearchActivity.this) && googleMarketHelper.isMarketActivated()
                    && s2pHelper.isS2PMappingDone()) {
                // Store installed, activated and mapped: nothing to do.
                ;
            } else if(Utils.isLatestMarketInstalled(SearchActivity.this) && !(googleMarketHelper.isMarketActivated()
                    && s2pHelper.isS2PMappingDone())) {
                // Called with an empty package and name because no particular app is involved
                // here.
                s2pHelper.startS2PGPSetup("", "");
            }
        }
        return exit;
    }

    /**
     * Chooses one action for the clicked result, checked in this order: installed app, directly
     * downloadable APK, pending S2P mapping, landing URL, and finally the Play Store details page.
     */
    private void performClickOnSearchResult(View view) {
        Holder holder = (Holder) view.getTag();
        final AppModel app = holder.app;
        // Only queries of three or more characters are reported; see reportCurrentSearchTerm.
        reportCurrentSearchTerm();
        reportSearchAppClickEvent(holder.app.getPkg(), true);
        // The sense is inverted: skipS2PCheck is false only when the S2P package is installed and
        // the skip bit is clear. Because && binds tighter than ?:, the condition is (installed &&
        // bitClear) ? false : true.
        boolean skipS2PCheck = Misc.isPackageInstalled(getApplicationContext(), "com.mirino.s2p") &&
                (Constant.getAppsFeaturesBit(getApplicationContext()) & HCC.BST_SKIP_S2P_WHILE_LAUNCHING_APP) == 0 ? false : true;
        if (isAppInstalled(app.getPkg())) {
            // S2P setup replaces the launch only when S2P applies, mapping is not done and the
            // network is up; offline, the app launches directly.
            if ((!skipS2PCheck) && !(s2pHelper.isS2PMappingDone()) && (Utils.isNetworkConnected(getApplicationContext()))) {
                s2pHelper.startS2PGPSetup(app.getPkg(), app.getName());
            } else {
                Intent intent = getApplicationContext().getPackageManager()
                        .getLaunchIntentForPackage(holder.app.getPkg());
                getApplicationContext().startActivity(intent);
            }            
        } else if (holder.app.getCdnUrl() != null && holder.app.getCdnUrl().endsWith(".apk")) {
            if ((!skipS2PCheck) && !(s2pHelper.isS2PMappingDone()) && (Utils.isNetworkConnected(getApplicationContext()))) {
                s2pHelper.startS2PGPSetup(app.getPkg(), app.getName(), app.getCdnUrl());
            } else {
                // status 0: not downloaded, 1: downloading, 2: installed
                if (holder.app.getStatus() == 0) {
                    // Setting status 1 before enqueueing makes a second click during the download
                    // return early instead of enqueueing the file twice.
                    holder.app.setStatus(1);
                } else {
                    return;
                }
                final String Url = holder.app.getCdnUrl();
                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri
                  .parse(Url));
                request.setDescription(holder.app.getPkg());
                // Saves into the public Downloads directory, using the package name as the file
                // name.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, holder.app.getPkg());

                // The enqueue id is stored on the AppModel so the Cancel button and the polling
                // thread can query or remove this exact download.
                holder.app.setDownloadManagerId(manager.enqueue(request));
                final ProgressDialog progressBarDialog = new ProgressDialog(this,
                        R.style.MyProgressDialog);
                // Expects the cell icon to be a BitmapDrawable, and scales it to 50x50 pixels for
                // the dialog icon.
                Bitmap bitmap = ((BitmapDrawable) holder.appIcon.getDrawable()).getBitmap();
                Drawable d = new BitmapDrawable(getResources(),
                        Bitmap.createScaledBitmap(bitmap, 50, 50, true));
                progressBarDialog.setIcon(d);
                progressBarDialog.setTitle(getString(R.string.bs_downloading_text) + holder.app.getName());
                progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // OK only closes the dialog through the default button handling; the download
                // keeps running and the polling thread still installs it.
                progressBarDialog.setButton(ProgressDialog.BUTTON_POSITIVE,
                        getString(R.string.bs_ok_text),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        });               
                // Cancel removes the download and resets status to 0, so the item can be clicked
                // again; the polling thread then finds no row and skips installation.
                progressBarDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                        getString(R.string.bs_cancel_text),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                manager.remove(app.getDownloadManagerId());
                                app.setStatus(0);
                                dialog.dismiss();
                            }
                        });
                progressBarDialog.setProgress(0);
                // A polling thread queries the download once a second until it succeeds, fails or
                // disappears, posting the percentage to the dialog on the UI thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean downloading = true;
                        // Cleared when the row vanishes or the status becomes FAILED; it decides
                        // whether installation runs after the loop.
                        boolean isDownloadComplete = true;
                        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(app.getDownloadManagerId());
                        while (downloading) {
                            final Cursor cursor = manager.query(q);
                            // No row means the download was removed, for example by Cancel, and
                            // the loop ends without installing.
                            if (cursor != null && cursor.moveToFirst()) {                               
                            } else {
                                isDownloadComplete = false;
                                break;
                            }
                            // Sizes are read as int. The total is -1 until it is known, and the
                            // bytes_total > 0 check below turns that into 0%.
                            int bytes_total = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            int bytes_downloaded = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            if (cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
                            {
                                downloading = false;
                            } else if (cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED)
                            {
                                downloading = isDownloadComplete = false;
                                app.setStatus(0);
                            }
                            // Example: 3,500,000 of 7,000,000 bytes gives 3500000*100/7000000 =
                            // 50. The long literal keeps the product from overflowing int for
                            // files above about 21 MB.
                            final int dl_progress = bytes_total > 0 ? (int) (bytes_downloaded * 100l / bytes_total) : 0;
                            // Copied into a final local because the anonymous Runnable can capture
                            // only final values.
                            final boolean failed = !isDownloadComplete;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Closes the dialog at 100% or on failure.
                                    if (dl_progress >= 100 || failed)
                                        progressBarDialog.dismiss();
                                    progressBarDialog.setProgress(dl_progress);
                                }
                            });
                            cursor.close();
                            try {
                                // The sleep is skipped after the final pass, so completion is
                                // handled at once.
                                if (downloading) Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                        // A fixed two-second pause before looking up the downloaded file.
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        Log.i(TAG, "download complete for package: " + app.getPkg());                        
                        if (isDownloadComplete) {
                            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            DownloadManager.Query completedQuery = new DownloadManager.Query();
                            completedQuery.setFilterById(app.getDownloadManagerId());
                            Cursor cursor = downloadManager.query(completedQuery);
                            if (cursor != null && cursor.moveToFirst()) {
                                // COLUMN_LOCAL_FILENAME gives the file's path on disk, which is
                                // passed to the shell command below.
                                final String filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                // Installation runs on its own thread through Rooted.exec with pm
                                // install -r, which replaces an existing install. Status is set to
                                // 2 once exec returns.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The path is single-quoted so spaces or shell characters
                                        // in it stay part of one argument.
                                        Rooted.exec("pm install -r " + shellQuote(filePath));
                                        app.setStatus(2);
                                    }
                                });
                                thread.start();
                                cursor.close();
                            }                           
                        }
                    }
                });
                thread.start();
                progressBarDialog.show();
            }
        } else if ((!skipS2PCheck) && !s2pHelper.isS2PMappingDone() 
            && (Utils.isNetworkConnected(getApplicationContext()))) {
            s2pHelper.startS2PGPSetup(app.getPkg(), app.getName());
        } else if (!Strings.isNullOrEmpty(app.getLandingUrl())) {
            tv.teldelio.home.utils.AffiliateHandler.launchPlaynUrlRedirect(app.getLandingUrl().replace("{source}", "searchactivity"),
                    app.getPkg(), getApplicationContext(), false, skipS2PCheck);
        } else {
            // Fallback: the Play Store details page. NEW_TASK is needed because the application
            // context, not the activity, starts it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.android.vending");
            intent.setData(Uri.parse("market://details?id=" + holder.app.getPkg()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            getApplicationContext().startActivity(intent);
        }

    }

    /**
     * Wraps the value in single quotes for a POSIX shell and turns each embedded quote into '\''
     * (close, escaped quote, reopen). Example: it's.apk becomes 'it'\''s.apk'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Sends the current query only when it is three or more characters long. Any exception from
     * the stats call is caught, so reporting cannot interrupt the click handling.
     */
    private void reportCurrentSearchTerm() {

        try {
            if (!TextUtils.isEmpty(mSearchText.getText().toString()) && 
                    mSearchText.getText().toString().length() >= 3)
                Utils.getInstance(getApplicationContext()).sendSearchAppStats(mSearchText
                        .getText().toString());
        } catch (Exception e) {
        }
    }

    /**
     * Reports the query text, the clicked package, whether it came from an app result, and whether
     * that package is currently installed.
     */
    private void reportSearchAppClickEvent(String pkg, boolean isApp) {
        Utils.getInstance(getApplicationContext()).
            sendSearchAppClickStats(mSearchText.getText().toString(), pkg, isApp, isAppInstalled(pkg));        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when a service object has been received.
        if (mSilentInstallService != null) {
            unbindService(mServiceConnection);
        }
    }

    private final TextWatcher mSearchTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Results are rebuilt from scratch on every change.
            mSearchedApps.clear();
            if (s.length() != 0) {
                // Empty by default, so nothing is hidden when the service is not bound or the
                // remote call fails.
                List<String> hiddenPkgs = Collections.emptyList();
                if (mSilentInstallService != null) {
                    try {
                        hiddenPkgs = mSilentInstallService.getHiddenApps();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "Service not bound");
                }
                mSearchButton.setVisibility(View.VISIBLE);
                // Lowercased once here; names, suffixes and keywords are lowercased per app, so
                // matching ignores case.
                String searchString = s.toString().toLowerCase();
                for (AppModel app : mChannelApps) {
                    String pkgSuffix;
                    try {
                        // Drops the text up to the first dot, so com.example.player gives
                        // example.player. With no dot, indexOf gives -1 and substring(0) keeps the
                        // whole name.
                        pkgSuffix = app.getPkg().substring(app.getPkg().indexOf('.')+1);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        pkgSuffix = "";
                    }
                    // A candidate matches when its name or package suffix contains the query or
                    // its full package equals the trimmed query. Keywords are checked only when
                    // none of these match.
                    if (app.getName().toLowerCase().contains(searchString)
                            || pkgSuffix.toLowerCase().contains(searchString)
                            || app.getPkg().equalsIgnoreCase(searchString.trim())) {
                        // After 24 matches, the scan stops at the next candidate that reaches this
                        // check. Hidden packages are skipped and are not counted.
                        if (mSearchedApps.size() != 24) {
                            if (!hiddenPkgs.contains(app.getPkg())) {
                                // show maximum of 24 items.
                                mSearchedApps.add(app);
                            }
                        } else {
                            break;
                        }
                    } else if (app.getKeywords() != null) {
                        if (mSearchedApps.size() != 24) {
                            if (!hiddenPkgs.contains(app.getPkg())) {
                                // The first matching keyword adds the app once and ends the
                                // keyword loop.
                                for (int i = 0; i < app.getKeywords().length; i++) {
                                    if (app.getKeywords()[i].toLowerCase().contains(searchString)) {
                                        // show maximum of 24 items.
                                        mSearchedApps.add(app);
                                        break;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }

                // The button shows its label followed by the raw text, and its tag keeps the query
                // for the Play search in the onResume listener.
                String msg = getResources().getString(R.string.search_button_label);
                mSearchButton.setText(msg + " " + s);
                mSearchButton.setTag(s.toString());
                mGridAdapter.notifyDataSetChanged();
            } else {
                // The list was already cleared above, so this only refreshes the grid and hides
                // the button.
                clearSearchResults();
                mSearchButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Does not clear mSearchedApps itself; both callers clear it before calling.
     */
    private void clearSearchResults() {
        mGridAdapter.notifyDataSetChanged();
        mSearchButton.setVisibility(View.GONE);
    }

    /**
     * Collects the launcher activities of non-system apps. Each one is wrapped in JSON with title,
     * pkgName and a fixed rank of -10000, so AppModel.build parses it the same way as a catalog
     * entry. An app with several launcher activities is added once, thanks to the mPackageNames
     * check.
     */
    private void fillChannelAppsWithInstalledApps() {
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("title", resolveInfo.loadLabel(pm).toString());
                    jsonObject.put("pkgName", resolveInfo.activityInfo.applicationInfo.packageName);
                    jsonObject.put("rank", -10000);
                    AppModel app = AppModel.build(getApplicationContext(), jsonObject.toString());
                    if (!mPackageNames.containsKey(app.getPkg())) {
                        mChannelApps.add(app);
                        mPackageNames.put(app.getPkg(), null);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private JSONArray readJson() {
        // Runs only when the app's targetSdkVersion is KitKat or higher; below that the method
        // returns null without reading.
        if (Build.VERSION_CODES.KITKAT <= getApplicationInfo().targetSdkVersion) {
            try {
                FileInputStream fis = openFileInput(SearchActivity.APPS);
                StringBuffer fileContent = new StringBuffer("");
                byte[] buffer = new byte[1024];
                while (true) {
                    int n = fis.read(buffer);
                    if (n == -1) {
                        JSONObject obj = new JSONObject(fileContent.toString());
                        // The whole file is read before parsing. optJSONArray returns null when
                        // top_apps is missing or is not an array.
                        return obj.optJSONArray("top_apps");
                    }
                    fileContent.append(new String(buffer, 0, n));
                }
            } catch (FileNotFoundException e) {
                Log.i(TAG, "json not found, downloading content");
                // Fetches in the background; onPostExecute calls readJson again once the file has
                // been written.
                new DownloadJson().execute();
            } catch (IOException e) {
            } catch (JSONException e) {
                Log.e(TAG, "exception while reading json");
                e.printStackTrace();
                // Unparseable content is deleted and downloaded again.
                File fdelete = new File(getFilesDir(), SearchActivity.APPS);
                fdelete.delete();
                new DownloadJson().execute();
            } catch (NullPointerException npe) {
                Log.e(TAG, "exception while parsing json");
                npe.printStackTrace();
            }
        }
        return null;
    }

    private void parseJson(JSONArray jsonArray) {
        try {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                AppModel app = AppModel.build(getApplicationContext(), jsonObject.toString());
                // && binds tighter than ||, so this reads: null build, or (non-empty CDN URL and
                // not an app-player device). Either case skips the entry.
                if (app == null || app.getCdnUrl().length() > 0 && !isAppPlayer) {
                    continue;
                } else {
                    // Packages already present, whether installed apps or earlier entries, are not
                    // added again, so calling this twice adds only new packages.
                    if (!mPackageNames.containsKey(app.getPkg())) {
                        mChannelApps.add(app);
                        mPackageNames.put(app.getPkg(), null);
                    }
                }
            }
        } catch (JSONException jsonException) {} catch (Exception e) {}
    }

    /**
     * Treats a package as installed when getPackageInfo finds it; NameNotFoundException means it
     * is not installed.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static Drawable getDefaultIconFromPackage(String pkg, Context ctx)
    {
        PackageManager pm = ctx.getPackageManager();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                pm.getPackageInfo(pkg, 0);
                Context context = ctx.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
                int[] array = {DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_TV};
            } catch (Exception e) {
            }
        }
        // Returns the package's own icon, or the launcher's ic_launcher_home icon when the package
        // is unknown to the package manager.
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return  (ctx.getResources().getDrawable(R.mipmap.ic_launcher_home));
        }
        return applicationInfo.loadIcon(pm);
    }

    /**
     * Per-cell view cache stored as the view's tag. app is refreshed on every bind, and
     * lastPosition records the last position drawn into this recycled view, which chooses the
     * animation direction.
     */
    class Holder {
        public AppModel app;
        public TextView appLabel;
        public ImageView appIcon;
        public int lastPosition = -1;
    }

    /**
     * Holds the same list object as mSearchedApps, so changes made there show after
     * notifyDataSetChanged.
     */
    class MyAdapter extends BaseAdapter {
        List<AppModel> list;
        Context context;

        MyAdapter(Context context, List<AppModel> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View myView = convertView;
            final AppModel app = list.get(position);
            Holder holder;
            // New cells inflate search_item and store a fresh Holder; recycled cells reuse theirs.
            if (myView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                myView = inflater.inflate(R.layout.search_item, parent, false);
                holder = new Holder();
                holder.appIcon = (ImageView) myView.findViewById(R.id.searchItemImage);
                holder.appLabel = (TextView) myView.findViewById(R.id.searchItemLabel);
                myView.setTag(holder);
            } else {
                holder = (Holder) myView.getTag();
            }

            holder.app = app;
            holder.appLabel.setText(app.getName());

            // null means no icon is cached yet, a Drawable comes from an installed package, and a
            // Bitmap comes from a downloaded image.
            Object icon = mPackageNames.get(app.getPkg());
            if (icon instanceof Drawable) {
                holder.appIcon.setImageDrawable((Drawable)icon);
            } else if (icon instanceof Bitmap) {
                holder.appIcon.setImageBitmap((Bitmap)icon);
            }
            // Installed apps get their package icon synchronously, and it is cached. Other apps
            // load getIconUrl through the image loader, which caches the bitmap on success and
            // shows ic_launcher_home on failure.
            if (icon == null) {
                if (isAppInstalled(app.getPkg())) {
                    Drawable defaultIcon = getDefaultIconFromPackage(app.getPkg(), SearchActivity.this);
                    holder.appIcon.setImageDrawable(defaultIcon);
                    mPackageNames.put(app.getPkg(), defaultIcon);
                } else {
                    tv.teldelio.home.utils.Utils.getImageLoader(SearchActivity.this).displayImage(app.getIconUrl(),
                            holder.appIcon, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                                    if (view != null) {
                                        ImageView imageView = (ImageView) view;
                                        imageView.setImageResource(R.mipmap.ic_launcher_home);
                                    }
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                        Bitmap loadedImage) {

                                    if (view != null) {
                                        ImageView imageView = (ImageView) view;
                                        imageView.setImageBitmap(loadedImage);
                                        // Saving the bitmap in memory for later use
                                        mPackageNames.put(app.getPkg(), loadedImage);
                                    }
                                }
                            });
                }
            }
            // Example: a view last used for position 3 that is now bound to 7 slides up from the
            // bottom; bound to 1, it drops down from the top.
            Animation animation = AnimationUtils.loadAnimation(context,
                    (position > holder.lastPosition) ?
                            R.anim.up_from_bottom : R.anim.down_from_top);
            myView.startAnimation(animation);
            holder.lastPosition = position;
            // Keeps keyboard focus in the search box while the grid redraws.
            if (!mSearchText.hasFocus()) {
                mSearchText.requestFocus();
            }
            return myView;
        }
    }

    /**
     * Fetches the catalog into APPS.json off the UI thread, then, on the UI thread, reloads it and
     * reruns the current query against the enlarged candidate list.
     */
    class DownloadJson extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {

                URL url = null;
                url = new URL("https://offers-cloud.example/affiliate/GetOffers?source=torque");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                BufferedReader br = new BufferedReader
                        (new InputStreamReader(con.getInputStream()));
                String line;
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    // Lines are joined again with newlines, and the whole response is kept in
                    // memory before writing.
                    stringBuilder.append(line + "\n");
                }
                // Overwrites any previous APPS.json. Errors are only printed, which leaves
                // readJson to find the old file or none at all.
                FileOutputStream fos = openFileOutput(SearchActivity.APPS, Context.MODE_WORLD_READABLE);
                fos.write(stringBuilder.toString().getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            // Reparses the file; parseJson skips packages already listed, so only new catalog
            // entries are added.
            JSONArray jsonArray = readJson();
            if (jsonArray != null) {
                parseJson(jsonArray);
                mGridAdapter.notifyDataSetChanged();
            }

            // Repeats the text watcher's filtering for whatever is typed now, so a query entered
            // before the catalog arrived also covers the catalog.
            mSearchedApps.clear();
            String s = mSearchText.getText().toString();

            if (s.length() != 0) {
                List<String> hiddenPkgs = Collections.emptyList();
                if (mSilentInstallService != null) {
                    try {
                        hiddenPkgs = mSilentInstallService.getHiddenApps();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "Service not bound");
                }
                mSearchButton.setVisibility(View.VISIBLE);
                String searchString = s.toString().toLowerCase();
                for (AppModel app : mChannelApps) {
                    String pkgSuffix;
                    try {
                        pkgSuffix = app.getPkg().substring(app.getPkg().indexOf('.')+1);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        pkgSuffix = "";
                    }
                    // Same rules as onTextChanged; searchString is already lowercase, so the extra
                    // toLowerCase calls leave it unchanged.
                    if (app.getName().toLowerCase().contains(searchString.toLowerCase())
                            || pkgSuffix.toLowerCase().contains(searchString.toLowerCase())
                            || app.getPkg().equalsIgnoreCase(
                            searchString.trim().toLowerCase())) {
                        // The same 24-item cap and hidden-package skip as in the text watcher.
                        if (mSearchedApps.size() != 24) {
                            if (!hiddenPkgs.contains(app.getPkg())) {
                                // show maximum of 24 items.
                                mSearchedApps.add(app);
                            }
                        } else {
                            break;
                        }
                    } else if (app.getKeywords() != null) {
                        if (mSearchedApps.size() != 24) {
                            if (!hiddenPkgs.contains(app.getPkg())) {
                                for (int i = 0; i < app.getKeywords().length; i++) {
                                    if (app.getKeywords()[i].toLowerCase().contains(searchString)) {
                                        // show maximum of 24 items.
                                        mSearchedApps.add(app);
                                        break;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }

                String msg = getResources().getString(R.string.search_button_label);
                mSearchButton.setText(msg + " " + s);
                mSearchButton.setTag(s.toString());
                // Refreshes the grid with the rebuilt matches.
                mGridAdapter.notifyDataSetChanged();
            } else {
                clearSearchResults();
                mSearchButton.setVisibility(View.GONE);
            }
        }
    }
}
