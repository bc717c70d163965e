/*
 * Stand-in for the platform's unchecked error with an error code.
 */
package com.torneno.suiteapi.common.exceptions;

public class AppianRuntimeException extends RuntimeException {
    private final ErrorCode errorCode;

    public AppianRuntimeException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
