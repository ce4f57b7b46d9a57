package com.zaldetor.sdk.listeners;

/**
 * Signatures match IFIndoorMapControllerListener, so one class implementing both needs each method
 * once.
 */
public interface OnDistanceListener
{
    /**
     * Whenever target node distance changes, this method gets called with
     * distance as parameter.
     *
     * @param distance
     */
    void didChangeTargetNodeDistance(double distance);

    /**
     * Whenever target total distance changes when routing process is active, this method
     * gets called with distance as parameter.
     *
     * @param distance
     */
    void didChangeTargetTotalDistance(double distance);
}
