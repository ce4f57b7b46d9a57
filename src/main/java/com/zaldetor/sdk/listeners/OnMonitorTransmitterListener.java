package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.components.Transmitter;

public interface OnMonitorTransmitterListener
{
    void getInfo(String accuracy, int rssi, Transmitter transmitter, boolean isNear);
}
