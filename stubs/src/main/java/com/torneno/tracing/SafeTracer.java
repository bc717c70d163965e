/*
 * Stand-in for the platform's tracer bean: opens debug spans on the per-thread spans of CloseableSpan.
 */
package com.torneno.tracing;

public class SafeTracer {
    public CloseableSpan createDebugCloseableSpan(String name) {
        return CloseableSpan.open(name, false);
    }

    /** A span inside the current one; without a current span, a span that records nothing. */
    public CloseableSpan createDebugCloseableSpanIfParent(String name) {
        return CloseableSpan.open(name, true);
    }
}
