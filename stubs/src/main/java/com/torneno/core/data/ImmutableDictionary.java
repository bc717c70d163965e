/*
 * Stand-in for the platform's immutable dictionary (the storage of a map value).
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImmutableDictionary extends Dictionary {
    public ImmutableDictionary(String[] keys, Value[] values) {
        super(zip(keys, values));
    }

    private ImmutableDictionary(Map<String, Value> values) {
        super(values);
    }

    public static ImmutableDictionary of(Map<String, ? extends Value> values) {
        return new ImmutableDictionary(new LinkedHashMap<>(values));
    }

    public static ImmutableDictionary of(String key1, Value value1, String key2, Value value2) {
        return new ImmutableDictionary(new String[] {key1, key2}, new Value[] {value1, value2});
    }

    private static Map<String, Value> zip(String[] keys, Value[] values) {
        Map<String, Value> map = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }
}
