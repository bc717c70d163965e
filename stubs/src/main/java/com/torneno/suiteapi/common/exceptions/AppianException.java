/*
 * Stand-in for the platform's checked service error.
 */
package com.torneno.suiteapi.common.exceptions;

public class AppianException extends Exception {
    public AppianException() {
    }

    public AppianException(String message) {
        super(message);
    }

    public AppianException(Throwable cause) {
        super(cause);
    }
}
