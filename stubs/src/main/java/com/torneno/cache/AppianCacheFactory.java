/*
 * Stand-in for the platform's cache factory: one in-memory cache per name, holding at most the
 * maximum entries and dropping an entry left idle longer than the maximum idle time.
 */
package com.torneno.cache;

import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppianCacheFactory {
    private static final AppianCacheFactory INSTANCE = new AppianCacheFactory();
    private final Map<String, Cache> caches = new ConcurrentHashMap<>();

    private AppianCacheFactory() {}

    public static AppianCacheFactory getInstance() {
        return INSTANCE;
    }

    /** The cache of that name, created with these attributes the first time. */
    public Cache getCache(CacheAttributes attributes) {
        return caches.computeIfAbsent(attributes.getCacheName(), name -> new Cache(CacheBuilder.newBuilder()
                .maximumSize(attributes.getMaxEntries())
                .expireAfterAccess(Duration.ofSeconds(attributes.getMaxMemoryIdleTimeSeconds()))
                .build()));
    }
}
