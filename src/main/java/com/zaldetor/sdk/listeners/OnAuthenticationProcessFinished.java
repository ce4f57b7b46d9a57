package com.zaldetor.sdk.listeners;

/**
 * Do not implement this interface directly. Created only as interface to
 * inform if the authentication was successful.
 */
public interface OnAuthenticationProcessFinished
{

    /**
     * This is default call back.
     *
     * @param token Call returns token as part of the authentication process
     */
    void onSuccess(String token);

    /**
     * Whenever an error has occurred during SDK operation, this method gets called with
     * error message as parameter.
     *
     * @param errorMessage
     */
    void onFailure(String errorMessage);

}
