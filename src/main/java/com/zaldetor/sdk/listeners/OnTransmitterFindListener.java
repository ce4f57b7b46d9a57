/*
 * Callback whose one method takes no arguments, so it carries no data.
 */
package com.zaldetor.sdk.listeners;

public interface OnTransmitterFindListener
{
    void call();
}
