/*
 * Single-method callback that receives a scan id string on timeout.
 */
package com.zaldetor.sdk.listeners;

public interface OnTransmitterLostListener
{
    void onTimeout(String scanId);
}
