package com.mibedex.tinylauncher;

import android.view.View;

/**
 * Interface for views that can be transitioned to and from {@link Launcher}.
 */
interface LauncherTransitionable {
    /**
     * Called when the launcher is transitioning to/from this content.
     * There are no assumptions about where the transition takes place.
     * @param toWorkspace If true, the animation should end with {@link Workspace} visible.
     */
    void onLauncherTransitionStart(Launcher l, boolean animated, boolean toWorkspace);

    /**
     * Called when the launcher is transitioning to/from this content.
     * There are no assumptions about where the transition takes place or whether this
     * transition has been animated.
     * @param toWorkspace If true, the animation should end with {@link Workspace} visible.
     */
    void onLauncherTransitionEnd(Launcher l, boolean animated, boolean toWorkspace);

    /**
     * Called at frame boundaries during a transition to/from this content.
     * @param t The interpolated value representing the current 'progress' of this transition.
     *        Since transitions can overshoot, this value can lie outside the range [0, 1].
     *        For arbitrary content, the precise interpretation is unknown, so content should
     *        simply map 0 to the first state and 1 to the 2nd state and do the same with
     *        any in-betweeen.
     */
    void onLauncherTransitionStep(Launcher l, float t);

    /**
     * Receives the same arguments as the start and end calls. toWorkspace is true when the
     * transition ends with Workspace visible.
     */
    void onLauncherTransitionPrepare(Launcher l, boolean animated, boolean toWorkspace);

    /**
     * @return The content view.
     */
    View getContent();
}
