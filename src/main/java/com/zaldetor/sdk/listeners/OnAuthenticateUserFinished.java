package com.zaldetor.sdk.listeners;

/**
 * Success carries no token, unlike OnAuthenticationProcessFinished.onSuccess.
 */
public interface OnAuthenticateUserFinished
{
    /**
     * Inform observer that authenticate user
     * was success.
     */
    void onOAuthSuccess();

    /**
     * Inform observer that authenticate user
     * was not success.
     * @param errorMessage
     */
    void onOAuthFailure(String errorMessage);
}
