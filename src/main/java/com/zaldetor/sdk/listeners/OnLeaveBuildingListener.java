/*
 * Single-method callback that receives one boolean flag named isOutdoors.
 */
package com.zaldetor.sdk.listeners;

public interface OnLeaveBuildingListener
{
    void outdoors(boolean isOutdoors);
}
