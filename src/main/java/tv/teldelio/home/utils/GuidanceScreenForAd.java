/*
 * Shows a full-width overlay with a downloaded ad poster over a running app, or takes it down, in
 * response to start intents. Each intent is posted to a private HandlerThread, where
 * parseIntentForAd either removes the current overlay or parses the JSON ad details into static
 * fields and calls ShowGuidanceScreenForAd. That method runs loadAdForPkg, which downloads the
 * poster, inflates the layout and adds it to the WindowManager. Per-package shared preferences
 * (FIRST_RUN, APP_TIMEOUT, AD_CLICKED, AD_SHOWN) hold a 24-hour window and a tap count that decide
 * whether the ad may show. Tapping the cross or the poster records a click and removes the
 * overlay; the poster tap also opens the store or enqueues an app download.
 */
package tv.teldelio.home.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mirino.api.SystemPropertiesProxy;
import com.mirino.api.util;
import com.mirino.utils.DownloadURL;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import tv.teldelio.home.DownloadStatusNotifier;
import tv.teldelio.home.R;
import tv.teldelio.home.dao.Download;
import tv.teldelio.home.data.WebApp;
import tv.teldelio.home.download.Downloader;

/**
 * The service implements OnGlobalLayoutListener and Runnable itself, so loadAdForPkg can register
 * the service instance as the view's layout listener.
 */
public class GuidanceScreenForAd extends Service implements ViewTreeObserver.OnGlobalLayoutListener, Runnable
{
    private String TAG = "GuidanceScreenForAd";
    private Context mContext = null;
    /**
     * Started in onCreate and quit from onDestroy. Its handler runs queued intents one at a time,
     * so two ad setups never overlap.
     */
    private final HandlerThread guidanceScreenThread = new HandlerThread("GuidanceScreenForAd");
    private Handler guidanceScreenHandler;
    /**
     * Built once in onCreate and reused for every addView call.
     */
    private WindowManager.LayoutParams mLayoutParams;

    /**
     * Formatted with this app's own package name in loadAdForPkg to give the poster cache
     * directory.
     */
    private static final String CACHE_DIR_PLACEHOLDER = "/data/data/%s/.gpopCache/";
    /**
     * These fields are static, so their values, lastAdPackage included, outlive a single service
     * instance within the same process.
     */
    private static String url, iconUrl, lastAdPackage;
    /**
     * pkgName, pkgDetails and showAd come from the intent extras "pkg", "adPkg" and "is_show_ad".
     * adPkg, adPoster and freqAd are parsed from the pkgDetails JSON.
     */
    private static String pkgName, adPkg, adPoster, freqAd, pkgDetails, showAd;
    private WindowManager mWindowManager;
    private View mView;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // TYPE_SYSTEM_ALERT lets the view float above other apps. FLAG_NOT_FOCUSABLE together with
        // FLAG_NOT_TOUCH_MODAL leaves key input with the app underneath and passes touches outside
        // the view through to it.
        mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                                       WindowManager.LayoutParams.WRAP_CONTENT,
                                                       WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                                       WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                       | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                                       PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.CENTER;
        mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // The thread has to be started first, because getLooper returns null for a thread that has
        // not started, and the Handler needs that looper.
        guidanceScreenThread.start();
        guidanceScreenHandler = new Handler(guidanceScreenThread.getLooper());
    }
    @Override
    public IBinder onBind(Intent intent) {
       return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay is removed here on the calling thread. A removeView failure, such as for a
        // view that is not attached, is only logged.
        if (mView != null) {
            try {
                WindowManager window_manager = (WindowManager)getSystemService(WINDOW_SERVICE);
                window_manager.removeView(mView);
            }catch (Exception e) {
               Log.e(TAG, "On Destroy unable to remove view "+e);
            }
            mView = null;
        }
        // End the ad thread once it has taken the view down
        guidanceScreenHandler.post(new Runnable() {

            @Override
            public void run() {
                // Because quit runs as a posted message, intents queued before it are still
                // handled first. The looper then drops anything queued after it.
                guidanceScreenThread.quit();
            }
        });
        Log.d(TAG, "Service destroyed");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // The poster downloads on the way, so the ad is set up on the service's own thread
        guidanceScreenHandler.post(new Runnable() {

            @Override
            public void run() {
                parseIntentForAd(intent);
            }
        });
        // With START_STICKY the system may restart the service with a null intent, which
        // parseIntentForAd logs and then ignores.
        return START_STICKY;
    }

    @Override
    public void onGlobalLayout() {
        // The listener only removes itself once the view has a nonzero width and height. It takes
        // no other action on layout.
        if ((mView.getWidth() != 0) && (mView.getHeight() != 0)) {
            mView.getViewTreeObserver().removeGlobalOnLayoutListener( this);
        }
    }

    @Override
    public void run() {
        // The visibility change is posted to the view so it runs on the thread that owns the
        // view's window.
        mView.post(new Runnable() {

            @Override
            public void run() {
                mView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void parseIntentForAd(Intent intent) {

        if (intent == null) {
           Log.e(TAG, "Error as intent is null");
        } else {
           pkgName = intent.getStringExtra("pkg");
           pkgDetails = intent.getStringExtra("adPkg");
           showAd = intent.getStringExtra("is_show_ad");

           // Check to see if an ad needs to be shown corresponding to current and last seen package
           // If they are different and the showAd is "0", an existing ad needs to be removed
           if (!pkgName.equals(lastAdPackage) && showAd.equals("0")) {
              removeGuidanceScreenForAd();
           } else {
              parseIntentDataExtra(pkgDetails);
              Log.d(TAG, "Intent parsed for pkg:"+pkgName+" adPkg:"+adPkg+" url:"+url+
                         " adposter:"+adPoster+" iconurl:"+iconUrl+" freq:"+freqAd+" is show ad:"+showAd);
              ShowGuidanceScreenForAd();
           }
         }

    }

    private void ShowGuidanceScreenForAd() {

        boolean res = true;

        // An ad for an app that is already installed is skipped, and any current overlay is left
        // as it is.
        if (isPackageInstalled(adPkg)) {
           Log.d(TAG, "Package installed, not showing guidance");
        } else {
           if (adPkg == null || adPkg.isEmpty()) {
               //Do nothing
           } else {

             // saveAdClick raises AD_SHOWN on each cross or poster tap. With show_num "3", after
             // three taps this method returns early and no further ad is shown for pkgName.
             if (Utils.getSharedPrefValue(mContext, pkgName+"_"+"AD_SHOWN") != null) {
                 if (Utils.getSharedPrefValue(mContext, pkgName+"_"+"AD_SHOWN").equals(freqAd)) {
                    return;
                 }
            }
            // Hiding the current view
            if (mView != null) {
                // The view is captured in a local because loadAdForPkg nulls or replaces mView
                // before the posted hide runs.
                final View shownView = mView;
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        shownView.setVisibility(View.INVISIBLE);
                    }

                });
            }
            // Loading the ad for pkg
            res = loadAdForPkg();
          }
          Log.d(TAG, "showing guidance ad for pkg: "+adPkg);
          // res starts true. So when adPkg is null or empty, an existing overlay is still recorded
          // as shown and made visible. After a load, res carries loadAdForPkg's result.
          if (res && mView != null) {
            // Ad has been shown for current pkg
            lastAdPackage = pkgName;

            // Show ad for pkg
            mView.post(new Runnable() {

                @Override
                public void run() {
                    mView.setVisibility(View.VISIBLE);
                }
            });
          }

       }

       return;
    }

    /**
     * Returns true only when a poster was downloaded and the overlay added. It returns false when
     * the ad was clicked inside the current 24-hour window, or when the download fails or gives no
     * path.
     */
    private boolean loadAdForPkg(){

        // Remove any previous ad for pkg
        removeGuidanceScreenForAd();

        // Track the first run and the daily timeout for the pkg
        if ((Utils.getSharedPrefValue(mContext, pkgName+"_"+"FIRST_RUN") == null) ||
             ("true".equals(Utils.getSharedPrefValue(mContext, pkgName+"_"+"FIRST_RUN")))) {
             // This is first run of the app
             Utils.setSharedPrefValue(mContext, pkgName+"_"+"FIRST_RUN", "false");

             // 24*60*60*1000 is 86,400,000 ms. For example, a first run at time T stores
             // T+86,400,000 as APP_TIMEOUT and resets AD_CLICKED to "0".
             long timeout = Calendar.getInstance().getTimeInMillis();

             // Set the timeout period for game as current time + 24 hrs
             timeout += 24*60*60*1000;
             Utils.setSharedPrefValue(mContext, pkgName+"_"+"APP_TIMEOUT", timeout+"");
             Utils.setSharedPrefValue(mContext, pkgName+"_"+"AD_CLICKED", "0");
         }  else {
             // game has not been now started for first time

             String timeout = Utils.getSharedPrefValue(mContext, pkgName+"_"+"APP_TIMEOUT");
             String wasAdClicked = Utils.getSharedPrefValue(mContext, pkgName+"_"+"AD_CLICKED");

             // Once the stored window has passed, a new one starts from now and the click flag
             // resets, so the ad can show again. Inside the window, a stored click of "1"
             // suppresses the ad.
             long current_timestamp = Calendar.getInstance().getTimeInMillis();

             // Check if game launch timeout is completed
             if (Long.parseLong(timeout) < current_timestamp ) {

                 // Timeout is completed, so set new timeout
                 long next_timeout = current_timestamp+24*60*60*1000;
                 Utils.setSharedPrefValue(mContext, pkgName+"_"+"APP_TIMEOUT", next_timeout+"");
                 Utils.setSharedPrefValue(mContext, pkgName+"_"+"AD_CLICKED", "0");

             }  else {
               // game launch has not still timeout
               if (wasAdClicked.equals("1")) {
                   // ad was clicked for this app
                   return false;
               }
             }
         }

        //load the normal state retention ad
        String cacheDirName = String.format(CACHE_DIR_PLACEHOLDER, mContext.getPackageName());
        String downloadPath = null;
        DownloadURL downloadPoster = new DownloadURL(cacheDirName, mContext);
        try {
            // execute().get() blocks this handler thread until the download task finishes and
            // returns the local file path. Any failure or interruption makes the method return
            // false.
            downloadPath =  downloadPoster.execute(adPoster).get();
        }
        catch (Exception e)
        {
           Log.e(TAG, "Exception in downloading ad poster "+e);
           e.printStackTrace();
           return false;
        }

        // A null or empty path means there is no poster file, so nothing is added to the window.
        if((downloadPath != null) && (!downloadPath.isEmpty())) {

            Bitmap posterForAd = BitmapFactory.decodeFile(downloadPath);
            // mView is normally null here because removeGuidanceScreenForAd ran at the start of
            // this method, so each ad gets a freshly inflated layout.
            if (mView == null) {
               LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               //Programmatically inflating a layout from xml
               mView = inflater.inflate(R.layout.retention_exp, null, false);
            }

            ImageView imageView_cross = (ImageView) mView.findViewById(R.id.ad_cross);
            ImageView imageView_poster = (ImageView) mView.findViewById(R.id.ad_poster);
            imageView_poster.setImageBitmap(posterForAd);
            ImageView imageView_play = (ImageView) mView.findViewById(R.id.ad_play_store);

            // Both the cross and the poster record a click and take the overlay down. The
            // play-store image gets no listener here.
            setClickListenerForCross(imageView_cross);
            setClickListenerForPoster(imageView_poster);

            imageView_cross.setVisibility(View.VISIBLE);
            imageView_poster.setVisibility(View.VISIBLE);
            imageView_play.setVisibility(View.VISIBLE);

            // Program to make xml to pop over app activity
            mWindowManager.addView(mView,mLayoutParams);
            // The service is added as the layout listener. onGlobalLayout removes it after the
            // first layout with a nonzero size.
            mView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            return true;
        } else {
           Log.e(TAG, "error in downloadpath: "+downloadPath);
        }
        return false;
    }

    // Dismiss and remove view
    private void removeGuidanceScreenForAd() {
        // Remove the currently showing ad
        if(mView != null){

            try{
               WindowManager window_manager = (WindowManager)getSystemService(WINDOW_SERVICE);
               window_manager.removeView(mView);
            }catch (Exception e){
               Log.e(TAG, "Error when trying to remove view "+e);
            }
            // mView is cleared even when removeView fails, so the next load inflates a new view.
            mView = null;
        }
    }

    // check if package is installed or not
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = mContext.getPackageManager();
        boolean installed =false;
        try {
           // Any exception from the lookup, including NameNotFoundException, is treated as not
           // installed.
           packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
           installed = true;
       } catch (Exception e) {
           Log.d(TAG, "package NOT installed, exception: "+e);
           installed = false;
       }

       return installed;
    }

    private void setClickListenerForCross(View view){
        view.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                saveAdClick();
                removeGuidanceScreenForAd();
            }
        });
    }

    private void setClickListenerForPoster(View view){
        view.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                saveAdClick();
                removeGuidanceScreenForAd();
                // A url of "market" asks the local service to open the store page for adPkg. Any
                // other non-empty url is enqueued as an APK download through downloadAppForAd, and
                // an empty url is only logged.
                if(url.equals("market")){
                   launchMarket(adPkg);
                }else if(url.contains("cdn.example") || !url.isEmpty()) {
                    // if link is present then download it
                    GuidanceScreenForAd.downloadAppForAd dwnld = new GuidanceScreenForAd.downloadAppForAd();
                    // The WebApp handed to the Downloader uses the ad package name as its title.
                    WebApp recommendedApp = new WebApp();
                    recommendedApp.pkg = adPkg;
                    recommendedApp.iconUrl = iconUrl;
                    recommendedApp.apkUrl = url;
                    recommendedApp.title = adPkg;
                    recommendedApp.description = "showAdPkg";
                    Utils.setSharedPrefValue(mContext, adPkg, "");
                    dwnld.execute(recommendedApp);
				}else if(url.isEmpty()){
                    Log.e(TAG, "Error download url is empty");
                }
            }
        });
    }


    // Method will save ad click values
    private void saveAdClick() {

        // Example with show_num "3": a missing AD_SHOWN becomes "1", "1" becomes "2", and "3"
        // stays "3". AD_CLICKED is set to "1" in every case.
        String numShown = Utils.getSharedPrefValue(mContext, pkgName+"_"+"AD_SHOWN");

        if (Utils.getSharedPrefValue(mContext, pkgName+"_"+"AD_SHOWN") == null) {
            Utils.setSharedPrefValue(mContext, pkgName+"_"+"AD_SHOWN", "1");
        }  else if (!numShown.equals(freqAd)) {
            int num = Integer.parseInt(numShown);
            num = num + 1;
            Utils.setSharedPrefValue(mContext, pkgName+"_"+"AD_SHOWN", String.valueOf(num));
        }

        Utils.setSharedPrefValue(mContext, pkgName+"_"+"AD_CLICKED", "1");
    }

    //method to launch market
    private void launchMarket(String packageName){
        // The port comes from a system property and defaults to "9999". The request goes to the
        // launchplay endpoint on the loopback address, with "+" and the package name appended.
        // Failures are only logged.
        String BstAndroidPort = SystemPropertiesProxy.get(mContext, "bst.config.bstandroidport", "9999");
        String url = "http://127.0.0.1:"+ BstAndroidPort +"/launchplay";
        try {
             util.getResponse(url+"+"+packageName);
        } catch (Exception e) {
             Log.e(TAG, "Error in sending launchplay request "+e);
             e.printStackTrace();
        }
    }


    //method's to parse json object
    private void parseIntentDataExtra(String pkgDetails){

        try{
                // Parse the Json object
                JSONObject jsonObject = new JSONObject(pkgDetails);

                adPkg = jsonObject.getString("recom_pkg");
                url   = jsonObject.getString("url");
                adPoster = jsonObject.getString("adposter_url");
                iconUrl = jsonObject.getString("icon_url");
                freqAd = jsonObject.getString("show_num");
        }catch(JSONException e){
            Log.e(TAG, "Error in parsing json object "+e);
            adPkg = null;
            e.printStackTrace();
        }

    }


    //Inner class downloadapp
    public class downloadAppForAd extends AsyncTask<WebApp, Void, Void>{

        @Override
        protected Void doInBackground(WebApp... app) {

           // The APK is enqueued only when the Downloader has no download record for this app, so
           // repeated taps do not add duplicates. The notifier service is started in both cases.
           Download mdownload = Downloader.getInstance(mContext).getAppDownloadState(app[0]);
           if (mdownload == null) {
                Downloader.getInstance(mContext).enqueueApp(app[0].apkUrl, app[0].pkg);
           }

           DownloadStatusNotifier.startNotifierService(mContext);
           return null;
        }
    }

}
