/*
 * Stand-in for the platform's error for a content id that is unknown, deleted or of the wrong kind.
 */
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidContentException extends AppianException {
    public InvalidContentException(String message) {
        super(message);
    }
}
