/*
 * Stand-in for the platform's record: the field values of a record type.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Record implements Serializable {
    private final Type type;
    private final Map<String, Value> fields;

    public Record(Type type, Map<String, Value> fields) {
        this.type = type;
        this.fields = new LinkedHashMap<>(fields);
    }

    public Type getType() {
        return type;
    }

    public Value getValue(String fieldName) {
        return fields.get(fieldName);
    }

    public Map<String, Value> asMap() {
        return Collections.unmodifiableMap(fields);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Record && type == ((Record) o).type && fields.equals(((Record) o).fields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type.getTypeId(), fields);
    }

    @Override
    public String toString() {
        return type + fields.toString();
    }
}
