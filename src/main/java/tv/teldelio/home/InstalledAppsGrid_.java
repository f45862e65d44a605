/*
 * Extends InstalledAppsGrid and sets its inherited mPrefs field from a stored Context, both at
 * construction and again on each rebind.
 */
package tv.teldelio.home;

import android.content.Context;

import tv.teldelio.home.data.MyPrefs_;

public final class InstalledAppsGrid_
    extends InstalledAppsGrid
{
    private Context context_;

    private InstalledAppsGrid_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static InstalledAppsGrid_ getInstance_(Context context) {
        return new InstalledAppsGrid_(context);
    }

    private void init_() {
    	mPrefs = new MyPrefs_(context_);
    }

    /**
     * Swaps in the new Context and rebuilds mPrefs from it, so prefs follow the latest Context
     * given.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
