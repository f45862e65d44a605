/*
 * Holds the launcher permission names as string constants in a nested permission class, so code
 * can refer to them by field instead of by literal text.
 */
package tv.teldelio.home;

public final class Manifest {

    public static final class permission {
        public static final String PRELOAD_WORKSPACE = "com.android.launcher.permission.PRELOAD_WORKSPACE";
        public static final String INSTALL_SHORTCUT = "com.android.launcher.permission.INSTALL_SHORTCUT";
        public static final String UNINSTALL_SHORTCUT = "com.android.launcher.permission.UNINSTALL_SHORTCUT";
        public static final String WRITE_SETTINGS = "com.android.launcher.permission.WRITE_SETTINGS";
        public static final String READ_SETTINGS = "com.android.launcher.permission.READ_SETTINGS";
    }

}
