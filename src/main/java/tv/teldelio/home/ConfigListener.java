/*
 * Bound service that takes Messenger messages to override or reset the stored OEM value and Google
 * Play visibility preference. A client binds, onBind hands out the Messenger's binder, and
 * IncomingHandler forwards each message's what code and data Bundle to handleMsg. Both handled
 * cases end in setOverrides, which records whether overrides are active and marks cached data
 * dirty through Utils.
 */
package tv.teldelio.home;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.utils.Utils;

@EService
public class ConfigListener extends Service {
    private final static String TAG = "bluestacksHome";
    /**
     * Codes matched against Message.what; any other code falls through the switch and changes
     * nothing.
     */
    final int SET_NEW_VALUES = 1;
    final int RESET_VALUES = 2;

    String KEY_OEM = "oem";
    String KEY_SHOW_GOOLE_PLAY = "show_play";

    final Messenger mMessenger = new Messenger(new IncomingHandler() );
    
    @Pref 
    MyPrefs_ mPrefs;

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	handleMsg(msg.what, msg.getData());
        }
    }
    
    @Background
    void handleMsg(int msgId, Bundle bundle) {
        switch(msgId) {
        case SET_NEW_VALUES:
            // Only keys present in the Bundle are written, so a message carrying just one key
            // leaves the other preference as it was, yet both override flags are still set to
            // true.
            if (bundle.containsKey(KEY_OEM)) {
                mPrefs.oem().put(bundle.getString(KEY_OEM));
            }
            if (bundle.containsKey(KEY_SHOW_GOOLE_PLAY)) {
                mPrefs.showGooglePlay().put(bundle.getBoolean(KEY_SHOW_GOOLE_PLAY, true));
            }
            setOverrides(true);
            break;
        case RESET_VALUES:
            // Removing both values lets the preferences fall back to their defaults before the
            // override flags are cleared.
            mPrefs.oem().remove();
            mPrefs.showGooglePlay().remove();
            setOverrides(false);
            break;
        }
    }
    
    void setOverrides(boolean isOverride)
    {
    	mPrefs.overrideFeatures().put(isOverride);
    	mPrefs.overrideOem().put(isOverride);
    	Utils.markCacheDirty(getApplicationContext(), mPrefs);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
