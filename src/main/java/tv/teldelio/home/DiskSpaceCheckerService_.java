package tv.teldelio.home;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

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

    public static DiskSpaceCheckerService_.IntentBuilder_ intent(Context context) {
        return new DiskSpaceCheckerService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<DiskSpaceCheckerService_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, DiskSpaceCheckerService_.class);
        }

    }

}
