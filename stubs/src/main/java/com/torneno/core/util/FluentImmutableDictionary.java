/*
 * Stand-in for the platform's dictionary builder.
 */
package com.torneno.core.util;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public class FluentImmutableDictionary {
    private final Map<String, Value> values = new LinkedHashMap<>();

    public FluentImmutableDictionary put(String key, Value value) {
        values.put(key, value);
        return this;
    }

    public ImmutableDictionary toImmutableDictionary() {
        return ImmutableDictionary.of(values);
    }
}
