/*
 * Stand-in for the platform's resource categories of functions.
 */
package com.torneno.core.expr.fn;

public enum ResourceBoundCategory {
    CPU, IO
}
