/*
 * Holds one authority string as a constant that other classes can share.
 */
package com.solvero.launcher3.config;

public class ProviderConfig {

    public static final String AUTHORITY = "com.mirino.gamepophome.settings";

}
