/*
 * Stand-in for the platform's error for deleting a folder that still holds content.
 */
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class HasChildrenException extends AppianException {
    public HasChildrenException(String message) {
        super(message);
    }
}
