/*
 * Splits each frame's animated Float b into the pair (1 − b, b) for subclasses; for example 0.25
 * gives a = 0.75 and b = 0.25.
 */
package com.solvero.launcher3;

import android.animation.ValueAnimator;

abstract class LauncherAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    LauncherAnimatorUpdateListener() {
    }

    public void onAnimationUpdate(ValueAnimator animation) {
        float b = (Float)animation.getAnimatedValue();
        float a = 1.0F - b;
        this.onAnimationUpdate(a, b);
    }

    abstract void onAnimationUpdate(float a, float b);
}
