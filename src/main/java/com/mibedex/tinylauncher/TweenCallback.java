package com.mibedex.tinylauncher;

/**
 * Receives the events of a running tween.
 */
interface TweenCallback {

	/**
	 * Called on each tween step with the previous value and the new normalized value.
	 */
	void onTweenValueChanged(float oldValue, float normValue);
	void onTweenStarted();

    /**
     * Called when a tween has finished.
     */
    void onTweenFinished();
}
