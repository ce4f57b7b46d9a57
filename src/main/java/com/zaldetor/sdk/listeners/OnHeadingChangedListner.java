package com.zaldetor.sdk.listeners;

/**
 * Heading arrives as an int, unlike CompassListener's float degrees.
 */
public interface OnHeadingChangedListner
{
    /**
     * Whenever user's heading changes significantly, this method gets called with
     * heading as parameter.
     *
     * @param heading
     */
    void onHeadingChanged(int heading);
}
