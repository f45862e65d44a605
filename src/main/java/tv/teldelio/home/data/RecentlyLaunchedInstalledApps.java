/*
 * Extends an installed app with its launch count, last launch time and total size on disk. The
 * constructor copies the resolve info and icon, reloads the title from the package manager, and
 * takes launch data from an optional RecentlyLaunched record. It then asks the package manager for
 * size stats and blocks on a one-count latch until the stats callback or the failure path releases
 * it.
 */
package tv.teldelio.home.data;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import tv.teldelio.home.dao.RecentlyLaunched;

public class RecentlyLaunchedInstalledApps extends InstalledApp {

    public long launchCount = 0;

    public long appSizeOnDisk ;

    public Date lastLaunched;

    public String pkgName;
    
    /**
     * Counted down once: by the stats callback after it stores the size, or by the catch block
     * when the call fails.
     */
    private CountDownLatch mCount = new CountDownLatch(1);

    private static final String TAG = "bluestacksHome";

    public RecentlyLaunchedInstalledApps(final InstalledApp installedApp,
                                          RecentlyLaunched recentlyLaunched, Context context ) {
        ri = installedApp.ri;
        title = ri.loadLabel(context.getPackageManager()).toString();
        pkgName = installedApp.getPkg();
        icon = installedApp.icon;
        // With no record, launchCount stays 0 and lastLaunched stays null, so hasNeverLaunched()
        // returns true.
        if(recentlyLaunched != null) {
            launchCount = recentlyLaunched.getLaunchCount();
            lastLaunched = recentlyLaunched.getLastLaunched();
        }
        getAppSizeOnDisk( context, installedApp.getPkg());
        // Wait for the asynchronous size callback
        try {
            mCount.await();
        } catch (InterruptedException e) {
            Log.i(TAG,"Failed computing size for pkg : "+installedApp.getPkg()) ;
        }
    }

    private void getAppSizeOnDisk(final Context context, final String pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            // Hidden API, reached through reflection
            Method getPackageSizeInfo = pm.getClass().getMethod(
                    "getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            getPackageSizeInfo.invoke(pm, pkg,
                    new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(
                                PackageStats pStats, boolean succeeded)
                                throws RemoteException {
                        	// Adds the internal and external code and data sizes plus the cache
                        	// size. For example, 10, 5 and 1 MB internal with nothing external
                        	// gives 16 MB. The size is written before countDown, so the waiting
                        	// constructor sees it.
                        	appSizeOnDisk = pStats.codeSize + pStats.dataSize + pStats.cacheSize +
                                            pStats.externalCodeSize + pStats.externalDataSize;
                            Log.d("App Size : ", pkg +" size = "+
                                    Formatter.formatFileSize(context, appSizeOnDisk));
                            mCount.countDown();
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Error fetching size of "+ pkg, e);
            mCount.countDown();
        }
    }

    @Override
    public String getPkg() {
        return pkgName;
    }

    public boolean hasNeverLaunched() {
        return launchCount==0 ;
    }
}
