/*
 * Stand-in for the platform's expression evaluation error.
 */
package com.torneno.core.expr.exceptions;

public class AppianScriptException extends RuntimeException {
    public AppianScriptException(Throwable cause) {
        super(cause);
    }

    public AppianScriptException(String message) {
        super(message);
    }
}
