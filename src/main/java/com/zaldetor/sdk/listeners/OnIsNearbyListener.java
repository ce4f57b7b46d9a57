package com.zaldetor.sdk.listeners;

public interface OnIsNearbyListener
{
    void onReach(String majorMinor, int distance);
}
