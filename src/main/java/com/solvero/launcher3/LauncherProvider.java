package com.solvero.launcher3;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's web apps (APPS.json offers), in rank order.
 */
public class LauncherProvider {
    public static List<AppModel> webApps = new ArrayList<AppModel>();
}
