/*
 * Stand-in for the platform's static tracing helper, on the per-thread spans of CloseableSpan.
 */
package com.torneno.tracing;

import com.torneno.tracing.allow.AllowedStringTags;

public final class TracingHelper {
    private TracingHelper() {}

    /** A span inside the current one; without a current span, a span that records nothing. */
    public static CloseableSpan createCloseableSpanIfParent(String name) {
        return CloseableSpan.open(name, true);
    }

    /** Runs the task in a new span. */
    public static void traceRunnable(String name, Runnable task) {
        try (CloseableSpan span = CloseableSpan.open(name, false)) {
            task.run();
        }
    }

    /** Tags the current span, if any. */
    public static void setTag(AllowedStringTags tag, String value) {
        setTag(tag.name(), value);
    }

    /** Tags the current span, if any. */
    public static void setTag(String key, Object value) {
        CloseableSpan span = CloseableSpan.current();
        if (span != null) {
            span.setTag(key, value);
        }
    }
}
