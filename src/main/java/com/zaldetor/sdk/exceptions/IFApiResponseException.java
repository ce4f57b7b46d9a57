/*
 * Unchecked exception for API replies that carry invalid data. The no-argument constructor uses a
 * fixed default message. The others hand a custom message, a cause, or both to RuntimeException,
 * which derives the message from the cause when only a cause is given.
 */
package com.zaldetor.sdk.exceptions;

/**
 * Exception thrown when an API response is invalid.
 */
public class IFApiResponseException extends RuntimeException {
    private static final long serialVersionUID = 4874203151451957252L;
    private static final String MESSAGE = "Unvalid data from the API, please check sent parameters";

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    public IFApiResponseException() {
        super(MESSAGE);
    }

    public IFApiResponseException(final String detailMessage) {
        super(detailMessage);
    }

    public IFApiResponseException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public IFApiResponseException(final Throwable throwable) {
        super(throwable);
    }
}
