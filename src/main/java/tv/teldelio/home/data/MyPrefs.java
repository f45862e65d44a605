package tv.teldelio.home.data;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * Persistent application preferences &lt;=&gt; SharedPreferences.
 */
@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface MyPrefs {

    /**
     * Set to true to show google play icon on home screen
     */
    @DefaultBoolean(value = true)
    boolean showGooglePlay();

    /**
     * Set to true to use oem build prop over system build prop.
     */
    @DefaultBoolean(value = false)
    boolean overrideOem();

    /**
     * Set to true to enable debugging features.
     */
    @DefaultBoolean(value = false)
    boolean overrideFeatures();

    /**
     * Time stamp of the last channels update.
     */
    long channelsLastUpdate();

    /**
     * Oem set by the config messenger; used over the system one while overrideOem is true.
     */
    String oem();

    /**
     * Time stamp of the last media apps update.
     */
    long mediaAppsLastUpdated();
}
