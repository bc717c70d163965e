/*
 * Stand-in for the platform's cache settings builder.
 */
package com.torneno.cache;

public class CacheAttributesBuilder {
    private String cacheName;
    private int maxEntries;
    private long maxMemoryIdleTimeSeconds;
    private CacheAttributes.CacheDistributionMode cacheDistributionMode;

    public CacheAttributesBuilder setCacheName(String cacheName) {
        this.cacheName = cacheName;
        return this;
    }

    public CacheAttributesBuilder setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheAttributesBuilder setMaxMemoryIdleTimeSeconds(long maxMemoryIdleTimeSeconds) {
        this.maxMemoryIdleTimeSeconds = maxMemoryIdleTimeSeconds;
        return this;
    }

    public CacheAttributesBuilder setCacheDistributionMode(CacheAttributes.CacheDistributionMode cacheDistributionMode) {
        this.cacheDistributionMode = cacheDistributionMode;
        return this;
    }

    public CacheAttributes createCacheAttributes() {
        return new CacheAttributes(cacheName, maxEntries, maxMemoryIdleTimeSeconds, cacheDistributionMode);
    }
}
