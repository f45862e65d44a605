/*
 * Wraps a launcher ResolveInfo with a display title and icon, and reads package, activity and icon
 * data straight from it.
 */
package tv.teldelio.home.data;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class InstalledApp {

    public ResolveInfo ri;
    
    public String title;
    
    public Drawable icon;
    
    boolean customIcon;
    
    /**
     * Every getter dereferences ri, so ri must be set first. This one returns the owning
     * application's package; getActivityPkg returns the activity's package.
     */
    public String getPkg() {
    	return ri.activityInfo.applicationInfo.packageName;
    }

    public String getActivityPkg() {
    	return ri.activityInfo.packageName;
    }
    
    public String getActivityName() {
    	return ri.activityInfo.name;
    }
    
    public int getActivityIcon() {
        return ri.activityInfo.icon;
    }

    public int getIcon() {
    	return ri.activityInfo.applicationInfo.icon;
    }

}
