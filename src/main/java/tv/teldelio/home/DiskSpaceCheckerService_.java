package tv.teldelio.home;

import tv.teldelio.home.data.MyPrefs_;

/**
 * Prefs are set in onCreate, before the first intent is handled.
 */
public final class DiskSpaceCheckerService_
    extends DiskSpaceCheckerService
{


    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    private void init_() {
        mPrefs = new MyPrefs_(this);
    }

}
