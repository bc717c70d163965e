/*
 * Stand-in for the platform's error for a content version that does not exist.
 */
package com.torneno.suiteapi.common.exceptions;

public class InvalidVersionException extends AppianException {
    public InvalidVersionException(String message) {
        super(message);
    }
}
