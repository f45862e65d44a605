/*
 * Holds the app's four custom permission names as string constants in a nested permission class,
 * so code can name them without repeating the literals.
 */
package com.solvero.launcher3;

public final class Manifest {

    public static final class permission {
        public static final String PRELOAD_WORKSPACE = "com.solvero.launcher3.permission.PRELOAD_WORKSPACE";
        public static final String RECEIVE_LAUNCH_BROADCASTS = "com.solvero.launcher3.permission.RECEIVE_LAUNCH_BROADCASTS";
        public static final String READ_SETTINGS = "com.solvero.launcher3.permission.READ_SETTINGS";
        public static final String WRITE_SETTINGS = "com.solvero.launcher3.permission.WRITE_SETTINGS";
    }
}
