package com.zaldetor.sdk.listeners;

/**
 * Separate start and stop calls; neither passes any movement data.
 */
public interface OnMovementListener
{
    /**
     * Whenever user move of device, this method gets called.
     */
    void onMove();

    /**
     * Whenever user stops moving of device, this method gets called.
     */
    void onStop();
}
