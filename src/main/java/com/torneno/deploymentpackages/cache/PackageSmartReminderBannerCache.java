/*
 * Stores the last-reviewed time of a Smart Reminder banner for each user and package pair, in one
 * shared distributed cache obtained once at construction. Writes validate their inputs and go
 * through fastPut. Reads build the same composite key and cast the stored object back to Long.
 */
package com.torneno.deploymentpackages.cache;

import com.torneno.cache.AppianCacheFactory;
import com.torneno.cache.Cache;
import com.torneno.cache.CacheAttributes;
import com.torneno.cache.CacheAttributesBuilder;
import com.torneno.core.expr.portable.string.Strings;

import java.time.Duration;

/**
 * Cache for storing the time that the Smart Reminder banner item was last reviewed for a given package by a given user
 */
public class PackageSmartReminderBannerCache {
    private static final String PACKAGE_SMART_REMINDER_BANNER_CACHE = "packageSmartReminderBannerCache";
    /**
     * Holds up to 50000 entries across the cluster, with an idle limit of 30 days, which is
     * 2,592,000 seconds.
     */
    private static final CacheAttributes CACHE_ATTRIBUTES = new CacheAttributesBuilder()
        .setCacheName(PACKAGE_SMART_REMINDER_BANNER_CACHE)
        .setMaxEntries(50000)
        .setCacheDistributionMode(CacheAttributes.CacheDistributionMode.FULLY_DISTRIBUTED)
        .setMaxMemoryIdleTimeSeconds(Duration.ofDays(30).getSeconds())
        .createCacheAttributes();
    private final Cache cache;

    public PackageSmartReminderBannerCache(AppianCacheFactory appianCacheFactory) {
        cache = appianCacheFactory.getCache(CACHE_ATTRIBUTES);
    }

    public void put(String userUuid, String packageUuid, Long lastReviewedTs) {
        // Empty strings are rejected as well as nulls, and both cases throw NullPointerException
        // rather than an argument exception.
        if (Strings.isNullOrEmpty(userUuid) || Strings.isNullOrEmpty(packageUuid))
            throw new NullPointerException("User and package UUIDs must be non-null and non-empty");
        if (lastReviewedTs == null) throw new NullPointerException("Package banner's last reviewed timestamp must be non-null");

        String cacheKey = generateCacheKey(userUuid, packageUuid);
        cache.fastPut(cacheKey, lastReviewedTs);
    }

    public Long get(String userUuid, String packageUuid) {
        String cacheKey = generateCacheKey(userUuid, packageUuid);
        return (Long) cache.get(cacheKey);
    }

    private String generateCacheKey(String userUuid, String packageUuid) {
        // For user u1 and package p9 the key is u1.p9. Put and get must both build keys here so
        // that they match.
        return userUuid + "." + packageUuid;
    }
}
