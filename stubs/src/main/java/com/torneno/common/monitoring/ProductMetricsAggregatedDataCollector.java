/*
 * Stand-in for the platform's product metrics: sums the recorded data per key, in memory.
 */
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class ProductMetricsAggregatedDataCollector {
    private static final Map<String, Long> SUMS = new ConcurrentHashMap<>();

    private ProductMetricsAggregatedDataCollector() {}

    public static void recordData(String key, long value) {
        SUMS.merge(key, value, Long::sum);
    }

    /** A copy of the sums so far, by key. */
    public static Map<String, Long> getAggregatedData() {
        return new TreeMap<>(SUMS);
    }
}
