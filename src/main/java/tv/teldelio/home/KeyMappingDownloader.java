/*
 * Downloads per-package key mapping text from a web service and writes it as a .cfg file into an
 * input mapper folder on external storage. Three broadcast receivers start this IntentService, on
 * package changes, at boot and on a forced-download broadcast, each passing an ACTION and, for
 * single downloads, a package name. onHandleIntent runs on the service's worker thread and calls
 * downloadMappingsForPackage, which picks the folder, checks that the target path stays inside it,
 * then calls fetchMappingFromWeb and writes the result. The folder path fields are instance state
 * that downloadMappingsForPackage can rewrite.
 */
package tv.teldelio.home;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.mirino.api.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.teldelio.home.utils.BackgroundUtils_;
import tv.teldelio.home.utils.Utils;

public class KeyMappingDownloader extends IntentService {

    public enum ACTION {
        DOWNLOAD_SINGLE_MAPPING, DOWNLOAD_ALL_MAPPINGS
    }
         
    /**
     * Extra keys shared by the receivers below and onHandleIntent; KEY_ACTION carries an ACTION
     * enum as a Serializable extra.
     */
    public static final String KEY_ACTION = "action";
    public static final String KEY_PACKAGE = "pkg";

    private static final String TAG = "bluestacksHome";
    /**
     * Not final: downloadMappingsForPackage may switch both paths to another folder, and that
     * change stays for the rest of this service instance's life.
     */
    private String CFG_FOLDER = "/mnt/sdcard/bstfolder/InputMapper/";
    private String CFG_FILE_PLACEHOLDER = CFG_FOLDER + "%s.cfg";

    private final String URL_KEYMAP_PLACEHOLDER = "http://keymaps.example/op/appmap?id=%s";
    private final boolean DEBUG = true;

    public KeyMappingDownloader() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents are dropped before any action is read unless Utils.isTeldelioHome returns true
        // for this context.
        if (!Utils.isTeldelioHome(getApplicationContext())) {
            return;
        }

        // A missing action extra gives null, and a switch on a null enum throws
        // NullPointerException, so every sender must set KEY_ACTION.
        ACTION action = (ACTION)intent.getSerializableExtra(KEY_ACTION);
    	switch (action) {
        case DOWNLOAD_ALL_MAPPINGS:
            // bulk download is not performed
            break;

        case DOWNLOAD_SINGLE_MAPPING:
            // The package extra may be absent; downloadMappingsForPackage treats a null name by
            // logging and returning.
            String pkg = intent.getExtras().getString(KEY_PACKAGE);
            downloadMappingsForPackage(pkg);
            break;

        default:
            Log.e(TAG, "Unknown action " + action);
    	}
    }

    /**
     * Walks every installed application and downloads a mapping for each package name in turn, one
     * network request per package.
     */
    private void downloadAllMappings() {

        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> appsInfo = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo app : appsInfo) {

        	String packageName = app.packageName;
        	downloadMappingsForPackage(packageName);
        }

    }

    /**
     * Steps run in a fixed order: the folder is chosen, then required to exist in the home case or
     * created otherwise, then the file path is checked, and only then is the network used, so
     * nothing is fetched for a file that would land outside the folder.
     */
    private void downloadMappingsForPackage(String pkg) {

        if (pkg == null) {
            if (DEBUG) Log.w(TAG, "Pkg is null. Skipping");
            return;
        }

        if (!Utils.isTeldelioHome(getApplicationContext()) ){
            // On API 16 and above, when not running as the home, both the folder and the file
            // pattern are replaced; later calls on the same instance reuse the new folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                CFG_FOLDER = "/mnt/sdcard/windows/InputMapper/";
                CFG_FILE_PLACEHOLDER = CFG_FOLDER + "%s.cfg";
            }
        }
        
        // The package name fills the %s, so com.example.game gives the folder path followed by
        // com.example.game.cfg.
        String fileLocation =  String.format(CFG_FILE_PLACEHOLDER, pkg);
        BufferedWriter bw = null;
        
        if (Utils.isTeldelioHome(getApplicationContext()) ){
        	// only write mappings when the input mapper folder already exists
            File cfgFolder = new File(CFG_FOLDER);
        	if (!cfgFolder.exists())
        		return;
        }
        // mkdirs creates nothing when the folder already exists, so in the home case it only runs
        // after the existence check has passed.
        createMappingFolders();
        File file = new File(fileLocation);
        // Rejects package names holding path segments such as ../ that would resolve outside
        // CFG_FOLDER once made canonical.
        if (!isInsideFolder(file, new File(CFG_FOLDER))) {
            Log.e(TAG, "Mapping file location outside mapping folder: " + fileLocation);
            return;
        }

        if (DEBUG) Log.d(TAG, "Download attempt for pacakge " + pkg);
        String mappingStr = fetchMappingFromWeb(pkg);
        
        // A null result means the fetch failed or the service reported no mapping; any existing
        // file is left as it was.
        if (mappingStr != null) {
            try {
            	
                // FileWriter truncates an existing file, so a new download replaces the old
                // mapping completely.
                file.createNewFile();
				FileWriter fw = new FileWriter(file);
                bw = new BufferedWriter(fw);
                bw.write(mappingStr);
				bw.close();
                
            } catch (IOException e) {
                Log.e(TAG, "Filed to write mapping to file: " + fileLocation, e);
            } finally {
                // On success the writer was already closed, and closing a closed BufferedWriter
                // does nothing; this close covers the path where write throws, while bw stays null
                // if opening the file failed.
                if (bw != null) {
                    try { bw.close(); } catch (IOException ignored) {}
                }
            }

        }
    }

    /**
     * Expects a JSON object with a boolean success and, when it is true, an array map whose
     * entries are joined one per line; map ["a","b"] gives "a\nb\n" where the line separator is
     * \n. Any exception, whether from the network or from parsing, is logged and yields null.
     */
    private String fetchMappingFromWeb(String pkg) {
        String url = String.format(URL_KEYMAP_PLACEHOLDER, pkg);
        String mappings = null;
        try {
            String response = util.getResponse(url);
            JSONObject json = new JSONObject(response);
            // A missing success key throws, which the catch below turns into a null result.
            boolean success = json.getBoolean("success");
            if (!success) {
                Log.e(TAG, "No keymapping for " + pkg);
                return null;
            }
            JSONArray map = json.getJSONArray("map");
            StringBuilder sb = new StringBuilder();
            
            for (int i = 0; i < map.length(); i++) {
            	sb.append(map.getString(i));
            	sb.append(System.getProperty("line.separator"));
            }
            mappings = sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch map from web: " + url, e);
        }
        return mappings;
    }
    
    private void createMappingFolders() {
    	File cfgFolder = new File(CFG_FOLDER);
    	cfgFolder.mkdirs();
    }

    private boolean isInsideFolder(File file, File folder) {
        try {
            // Appending the separator keeps a sibling folder whose name merely starts with the
            // folder's name, such as InputMapper2, from passing the prefix test; failing to make a
            // path canonical counts as outside.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Takes the package name from the broadcast data URI's scheme-specific part, so
     * package:com.example gives com.example, and queues a single download for it.
     */
    public static class PackageModifiedRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent inIntent) {

            Intent intent = new Intent(context, KeyMappingDownloader.class);
            intent.putExtra(KEY_ACTION, ACTION.DOWNLOAD_SINGLE_MAPPING);
            String pkg = inIntent.getData().getSchemeSpecificPart();
            intent.putExtra(KEY_PACKAGE, pkg);
            context.startService(intent);
            
            // send install statistics to cloud when this is teldelio home
            if (inIntent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) &&
            		Utils.isTeldelioHome(context))
        	{
            	// Only ACTION_PACKAGE_ADDED sends statistics, after the download intent has been
            	// queued; other package actions start only the download.
            	BackgroundUtils_.getInstance_(context).sendAppInstallStatToCloud(context, inIntent);
            }
        }
    }

    /**
     * At boot, queues a DOWNLOAD_ALL_MAPPINGS request, then, if the named package is installed,
     * reads its prefs file through a package context and starts its EnablingService when the
     * isenabledeventsenttocloud flag is false or unset.
     */
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            Intent intent = new Intent(context, KeyMappingDownloader.class);
            intent.putExtra(KEY_ACTION, ACTION.DOWNLOAD_ALL_MAPPINGS);
            context.startService(intent);


            if(Utils.isInstalled(context, "com.mirino.accessibilitytest")){
                try {
                    boolean isEnabled=false;
                    Context c = context.createPackageContext("com.mirino.accessibilitytest", 0);
                    SharedPreferences sp = c.getSharedPreferences("prefs", Context.MODE_WORLD_READABLE);
                    isEnabled = sp.getBoolean("isenabledeventsenttocloud" , false);
                    if(!isEnabled){
                        //start service to enable events
                        Intent in = new Intent();
                        in.setClassName("com.mirino.accessibilitytest",
                                "com.mirino.accessibilitytest.EnablingService");
                        context.startService(in);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // createPackageContext throws this if the package is gone by the time of the
                    // call; the trace is printed and the receiver returns normally.
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Queues a single download for the package in the pkgName string extra; a missing extra
     * becomes a null package, which the service skips.
     */
    public static class MappingDownloadForcedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            Intent intent = new Intent(context, KeyMappingDownloader.class);

        	String pkg = inIntent.getStringExtra("pkgName");
            intent.putExtra(KEY_ACTION, ACTION.DOWNLOAD_SINGLE_MAPPING);
            intent.putExtra(KEY_PACKAGE, pkg);            
            context.startService(intent);
        }
    }
}
