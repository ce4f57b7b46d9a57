package com.zaldetor.sdk.listeners;

/**
 * Takes no arguments; only the fact of reaching the target is reported.
 */
public interface OnTargetReachListener
{
    /**
     * It gets called when user reaches to their routing target.
     */
    void onTargetReach();
}
