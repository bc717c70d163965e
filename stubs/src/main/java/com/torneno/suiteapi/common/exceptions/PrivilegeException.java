/*
 * Stand-in for the platform's error for a user without the rights an operation needs.
 */
package com.torneno.suiteapi.common.exceptions;

public class PrivilegeException extends AppianException {
    public PrivilegeException() {
    }

    public PrivilegeException(String message) {
        super(message);
    }
}
