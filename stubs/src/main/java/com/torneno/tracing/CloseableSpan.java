/*
 * Stand-in for the platform's trace span: open spans sit on a per-thread stack; closing one takes it
 * off and logs (debug) its name, duration and tags. NONE is the span that was not opened.
 */
package com.torneno.tracing;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseableSpan implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(CloseableSpan.class);
    private static final ThreadLocal<Deque<CloseableSpan>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);
    static final CloseableSpan NONE = new CloseableSpan(null);

    private final String name;
    private final Map<String, Object> tags = new LinkedHashMap<>();
    private final long startNanos = System.nanoTime();

    private CloseableSpan(String name) {
        this.name = name;
    }

    /** Opens a span, or returns NONE when onlyInsideAnother and no span is open on this thread. */
    static CloseableSpan open(String name, boolean onlyInsideAnother) {
        if (onlyInsideAnother && current() == null) {
            return NONE;
        }
        CloseableSpan span = new CloseableSpan(name);
        OPEN.get().push(span);
        return span;
    }

    /** The innermost open span of this thread, or null. */
    static CloseableSpan current() {
        return OPEN.get().peek();
    }

    void setTag(String key, Object value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        if (this != NONE) {
            OPEN.get().remove(this);
            LOG.debug("Span {} took {} ms, tags {}", name, (System.nanoTime() - startNanos) / 1_000_000, tags);
        }
    }
}
