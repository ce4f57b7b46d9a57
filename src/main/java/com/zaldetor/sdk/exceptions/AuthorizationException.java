/*
 * Unchecked exception raised when data cannot be fetched from the API for lack of authorization;
 * callers either use the fixed default text or pass their own message and cause.
 */
package com.zaldetor.sdk.exceptions;

public class AuthorizationException extends RuntimeException {

    private static final long serialVersionUID = -3689123250502368166L;
    private static final String MESSAGE = "Cannot download data from API due to the lack of " +
            "authorization. Try authorizating first using username and password in IFDataManager().authenticate()";
    @Override
    public String getMessage() {
        return super.getMessage();
    }

    /**
     * Uses the MESSAGE text, so a bare throw still tells the caller to authenticate first.
     */
    public AuthorizationException() {
        super(MESSAGE);
    }

    public AuthorizationException(String detailMessage) {
        super(detailMessage);
    }

    public AuthorizationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AuthorizationException(Throwable throwable) {
        super(throwable);
    }
}
