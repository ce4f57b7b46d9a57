/*
 * Query callback: success has no arguments; error has a message and a response code.
 */
package com.zaldetor.sdk.listeners;

public interface OnQuerySuccess
{
    void onQuerySuccess();

    void onQueryError(String errorMsg, int responseCode);
}
