/*
 * Stand-in for the platform's variant: a value that keeps its own type inside a list of any type.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Variant extends Value<Object> {
    public Variant(Value value) {
        super(value.getType(), value.getValue());
    }

    public Variant(Type type, Object value) {
        super(type, value);
    }
}
