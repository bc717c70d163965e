/*
 * Stand-in for the platform's dictionary: named values in insertion order.
 */
package com.torneno.core.data;

import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Dictionary implements Serializable {
    protected final Map<String, Value> values;

    public Dictionary(Map<String, Value> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Value get(String key) {
        return values.get(key);
    }

    public Value getValue(String key) {
        return values.get(key);
    }

    public Value getDevariantValue(String key) {
        return Devariant.devariant(values.get(key));
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public String[] getKeys() {
        return values.keySet().toArray(new String[0]);
    }

    public Map<String, Value> asMap() {
        return Collections.unmodifiableMap(values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dictionary && values.equals(((Dictionary) o).values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
