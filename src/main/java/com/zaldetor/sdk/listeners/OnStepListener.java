package com.zaldetor.sdk.listeners;

/**
 * Called once per step, with no step data.
 */
public interface OnStepListener
{
    /**
     * Whenever user steps, this method gets called.
     */
    void onStep();
}
