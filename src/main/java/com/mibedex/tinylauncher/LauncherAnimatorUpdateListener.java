/*
 * Turns each animator frame's float value b into the pair (1 − b, b) for subclasses; for example,
 * 0.25 gives a = 0.75.
 */
package com.mibedex.tinylauncher;

import android.animation.ValueAnimator;

abstract class LauncherAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        final float b = (Float)animation.getAnimatedValue();
        final float a = 1.0f - b;
        onAnimationUpdate(a, b);
    }

    abstract void onAnimationUpdate(float a, float b);
}
