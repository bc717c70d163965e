/*
 * Stand-in for the platform's expression error with an error code.
 */
package com.torneno.core.expr.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;

public class ExpressionRuntimeException extends AppianScriptException {
    private final ErrorCode errorCode;

    public ExpressionRuntimeException(ErrorCode errorCode, Object[] args) {
        super(errorCode + " " + Arrays.toString(args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
