package com.zaldetor.sdk.exceptions;

/**
 * The exception that is thrown when IFBluetoothManager is offline
 */
public class IFManagerOfflineException extends RuntimeException {
    /**
     * Only the implicit no-argument constructor exists, so the message is null.
     */
    private static final long serialVersionUID = -6779350069605627770L;
}
