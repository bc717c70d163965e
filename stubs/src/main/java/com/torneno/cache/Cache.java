/*
 * Stand-in for the platform's cache: an in-memory Guava cache.
 */
package com.torneno.cache;

public class Cache {
    private final com.google.common.cache.Cache<Object, Object> entries;

    Cache(com.google.common.cache.Cache<Object, Object> entries) {
        this.entries = entries;
    }

    /** Stores the value under the key. */
    public void fastPut(Object key, Object value) {
        entries.put(key, value);
    }

    /** The value under the key, or null. */
    public Object get(Object key) {
        return entries.getIfPresent(key);
    }
}
