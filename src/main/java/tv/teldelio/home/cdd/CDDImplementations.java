/*
 * Holds four broadcast receivers that each write a single debug log line under the tag "blue.home"
 * and take no other action, leaving both the context and the intent they receive unused.
 */
package tv.teldelio.home.cdd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CDDImplementations {



    public static class PackageChangedReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's action and extras are never read, so any broadcast routed here logs the
            // same fixed message.
            Log.d("blue.home", "PackageChanged...");
        }
    }

    public static class UserInitializeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("blue.home", "UserInit...");
        }
    }

    public static class UninstallShortcutReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("blue.home", "UninstallShortcut...");
        }
    }

    public static class InstallShortcutReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("blue.home", "InstallShortcut...");
        }
    }



}
