/*
 * Stand-in for the platform's wrong-number-of-arguments error.
 */
package com.torneno.core.expr.exceptions;

public class ParameterCountException extends AppianScriptException {
    public ParameterCountException(String message) {
        super(message);
    }

    public static void check(Object[] args, int min, int max) {
        int n = args == null ? 0 : args.length;
        if (n < min || n > max) {
            throw new ParameterCountException("Expected " + min + " to " + max + " parameters but got " + n);
        }
    }
}
