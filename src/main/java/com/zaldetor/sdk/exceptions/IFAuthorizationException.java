/*
 * Unchecked exception raised when authorization with the server fails. Without arguments it
 * carries a default message telling the caller to authenticate first. The other constructors pass
 * a custom message, a cause, or both to RuntimeException. IFDataManager catches it and reports its
 * text through OnAuthenticateUserFinished.onFailure.
 */
package com.zaldetor.sdk.exceptions;

/**
 * The exception that is thrown when authorizing with server has failed
 */
public class IFAuthorizationException extends RuntimeException {
    private static final long serialVersionUID = -3689123250502368166L;
    private static final String MESSAGE = "Cannot download data from API due to the lack of authorization. Try authorizating first using username and password in IFDataManager().authenticate()";

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    public IFAuthorizationException() {
        super(MESSAGE);
    }

    public IFAuthorizationException(final String detailMessage) {
        super(detailMessage);
    }

    public IFAuthorizationException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public IFAuthorizationException(final Throwable throwable) {
        super(throwable);
    }
}
