/*
 * Stand-in for the platform's cache settings: name, maximum entries, idle expiry and distribution mode.
 */
package com.torneno.cache;

public class CacheAttributes {
    public enum CacheDistributionMode {
        FULLY_DISTRIBUTED
    }

    private final String cacheName;
    private final int maxEntries;
    private final long maxMemoryIdleTimeSeconds;
    private final CacheDistributionMode cacheDistributionMode;

    CacheAttributes(String cacheName, int maxEntries, long maxMemoryIdleTimeSeconds,
            CacheDistributionMode cacheDistributionMode) {
        this.cacheName = cacheName;
        this.maxEntries = maxEntries;
        this.maxMemoryIdleTimeSeconds = maxMemoryIdleTimeSeconds;
        this.cacheDistributionMode = cacheDistributionMode;
    }

    public String getCacheName() {
        return cacheName;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public long getMaxMemoryIdleTimeSeconds() {
        return maxMemoryIdleTimeSeconds;
    }

    /** One JVM here, so every mode shares the cache across it. */
    public CacheDistributionMode getCacheDistributionMode() {
        return cacheDistributionMode;
    }
}
