/*
 * Stand-in for the platform's error for document content that cannot be read.
 */
package com.torneno.suiteapi.common.exceptions;

public class AppianStorageException extends AppianException {
    public AppianStorageException(String message) {
        super(message);
    }
}
