/*
 * Stand-in for the platform's typed expression value: a type and its storage.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.suiteapi.type.TypedValue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class Value<T> implements Serializable {
    public static final Value<Integer> TRUE = new Value<>(Type.BOOLEAN, 1);
    public static final Value<Integer> FALSE = new Value<>(Type.BOOLEAN, 0);
    private static final Value<Object> NULL = new Value<>(Type.NULL, null);

    private final Type<T> type;
    private final T value;

    public Value(Type<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public static Value getNull() {
        return NULL;
    }

    public Type<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    /** True for a missing storage value, the integer null, or the null type. */
    public boolean isNull() {
        return value == null || type == Type.NULL || (value instanceof Integer && (Integer) value == Integer.MIN_VALUE);
    }

    public boolean booleanValue() {
        Value v = Devariant.devariant(this);
        Object storage = v.getValue();
        if (storage instanceof Boolean) {
            return (Boolean) storage;
        }
        return storage instanceof Number && !v.isNull() && ((Number) storage).intValue() != 0;
    }

    public long longValue() {
        Object storage = Devariant.devariant(this).getValue();
        return storage instanceof Number ? ((Number) storage).longValue() : Long.parseLong(String.valueOf(storage));
    }

    public TypedValue toTypedValue() {
        return new TypedValue(type.getTypeId(), value);
    }

    @Override
    public String toString() {
        Object storage = Devariant.devariant(this).getValue();
        if (storage == null) {
            return "";
        }
        return storage instanceof Object[] ? Arrays.toString((Object[]) storage) : storage.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Value)) {
            return false;
        }
        Value<?> other = (Value<?>) o;
        return type == other.type && Objects.deepEquals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type.getTypeId(), value instanceof Object[] ? Arrays.deepHashCode((Object[]) value) : value);
    }
}
