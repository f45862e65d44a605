/*
 * Lets a view supply its content and receive prepare, start, progress and end calls for a launcher
 * transition, with flags for animation and for heading to the workspace.
 */
package com.solvero.launcher3;

import android.view.View;

interface LauncherTransitionable {
    View getContent();

    void onLauncherTransitionPrepare(Launcher launcher, boolean animated, boolean toWorkspace);

    void onLauncherTransitionStart(Launcher launcher, boolean animated, boolean toWorkspace);

    void onLauncherTransitionStep(Launcher launcher, float progress);

    void onLauncherTransitionEnd(Launcher launcher, boolean animated, boolean toWorkspace);
}
