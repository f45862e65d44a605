/*
 * Keeps a static set of package names that isBstHiddenPkg checks, seeded from a built-in array and
 * saved to a private file with Java serialization. loadBstData must run first: it fixes the file
 * location that later writes use, and it replaces the set with the saved copy when that file
 * exists. Broadcasts with the add or remove action and a pkgName extra change the set and then
 * rewrite the whole file. All state is static, so every receiver instance and every caller shares
 * one set.
 */
package com.solvero.launcher3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HidePackagesReceiver extends BroadcastReceiver {
    private static final boolean DBG = false;
    /**
     * Assigned only by loadBstData, and writeBstHiddenData writes to whatever file it holds.
     */
    private static File mBstSystemsFile;
    private static final String TAG = "HidePacakgesReceiver--IntentReceiver";
    private static final String ACTION_BST_ADD_HIDE_PACKAGE = "com.android.server.action.BST_ADD_HIDE_PACKAGE";
    private static final String ACTION_BST_REMOVE_HIDE_PACKAGE = "com.android.server.action.BST_REMOVE_HIDE_PACKAGE";
    /**
     * Default contents; repeated entries in this array collapse to a single element in the set.
     */
    public static String[] dontShowPackagesBluestacks = new String[]{"tv.teldelio.home", "mpi.v23", "com.google.android.gms", "com.google.android.gsf.login", "com.android.deskclock", "me.onemobile.android", "me.onemobile.lite.android", "android.rk.RockVideoPlayer.RockVideoPlayer", "com.mirino.chartapp", "com.mirino.setupapp", "com.android.gallery3d", "com.mirino.keymappingtool", "com.baidu.appsearch", "com.mirino.s2p", "com.mirino.windowsfilemanager", "com.android.quicksearchbox", "com.mirino.setup", "com.mirino.appsettings", "mpi.v23", "com.mirino.setup", "com.mirino.appfinder", "com.android.providers.downloads.ui"};
    /**
     * Replaced wholesale by loadBstData when a saved file exists, so after the first save the file
     * supplies the defaults as well, and a removed default stays removed.
     */
    public static Set<String> mBstHiddenAppList = new HashSet(Arrays.asList(dontShowPackagesBluestacks));


    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String pkgName = intent.getStringExtra("pkgName");
        // The blank check trims, but the untrimmed name is what gets added or removed, so "
        // com.example" and "com.example" are separate entries.
        if (pkgName != null && pkgName.trim().length() != 0) {
            if (action.equals(ACTION_BST_ADD_HIDE_PACKAGE)) {
                this.addEntryInBstHiddenList(pkgName);
            } else if (action.equals(ACTION_BST_REMOVE_HIDE_PACKAGE) && mBstHiddenAppList != null && mBstHiddenAppList.contains(pkgName)) {
                // Reached only when the name is present, so removing an unknown package causes no
                // write.
                mBstHiddenAppList.remove(pkgName);
                writeBstHiddenData();
            }
        } else {
            Log.w(TAG, "in BstIntentReceiver, data is not valid");
        }

    }

    /**
     * Always rewrites the file, even when the name was already in the set and nothing changed.
     */
    private void addEntryInBstHiddenList(String packageName) {
        mBstHiddenAppList.add(packageName);
        writeBstHiddenData();
    }

    /**
     * Merges a list into the in-memory set only; unlike the single-name overload it never calls
     * writeBstHiddenData, so these names reach the file only on a later write.
     */
    private void addEntryInBstHiddenList(List<String> packageList) {
        Iterator<String> iterator = packageList.iterator();

        while(iterator.hasNext()) {
            String pkg = iterator.next();
            if (!mBstHiddenAppList.contains(pkg)) {
                mBstHiddenAppList.add(pkg);
            }
        }

    }

    public static boolean isBstHiddenPkg(String pkgName) {
        // Null, empty or all-space names give false without a lookup; any other name must match an
        // entry exactly, surrounding spaces included.
        return pkgName != null && pkgName.trim().length() > 0?mBstHiddenAppList.contains(pkgName):false;
    }

    public static void loadBstData(Context context) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            mBstSystemsFile = new File(context.getFilesDir(), ".bstdata.bin");
            if (mBstSystemsFile.isFile()) {
                fis = new FileInputStream(mBstSystemsFile);
                ois = new ObjectInputStream(fis);
                // The set itself was serialized, so it is read back and cast; a read or cast
                // failure lands in the catch and leaves the previous set in place.
                mBstHiddenAppList = (HashSet)ois.readObject();
            } else {
                // With no saved file, the built-in defaults stay in effect.
                Log.d(TAG, "Bst System file is not present");
            }

        } catch (Exception e) {
            Log.w(TAG, "error in loading bst special package filename");
            e.printStackTrace();

        } finally {
            try {
                // Closing the ObjectInputStream also closes the wrapped stream; the else branch
                // covers a file that was opened when the ObjectInputStream constructor threw, for
                // example on a corrupt header.
                if (ois != null) {
                    ois.close();
                    fis.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private static void writeBstHiddenData() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            // FileOutputStream truncates the file, so each call rewrites the complete set rather
            // than appending one change.
            fos = new FileOutputStream(mBstSystemsFile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(mBstHiddenAppList);

        } catch (Exception e) {
            Log.e(TAG, "Exception while trying to write in BstData file, data: " + mBstHiddenAppList);
            e.printStackTrace();

        } finally {
            try {
                if (oos != null) {
                    // Flushing before close makes sure the bytes buffered by the object stream
                    // reach the file.
                    oos.flush();
                    oos.close();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }
}
