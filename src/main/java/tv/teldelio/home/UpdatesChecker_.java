package tv.teldelio.home;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

import tv.teldelio.home.data.MyPrefs_;

/**
 * Prefs are set in onCreate, before the first intent is handled.
 */
public final class UpdatesChecker_
    extends UpdatesChecker
{


    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    private void init_() {
        mPrefs = new MyPrefs_(this);
    }

    public static UpdatesChecker_.IntentBuilder_ intent(Context context) {
        return new UpdatesChecker_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<UpdatesChecker_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, UpdatesChecker_.class);
        }

    }

}
