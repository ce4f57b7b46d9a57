/*
 * Unchecked exception with no message; only the implicit no-argument constructor exists.
 */
package com.zaldetor.sdk.exceptions;

public class ManagerOfflineException extends RuntimeException {
    private static final long serialVersionUID = -6779350069605627770L;
}
