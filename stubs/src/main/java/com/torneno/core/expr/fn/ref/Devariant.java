/*
 * Stand-in for the platform's devariant: unwraps variant values to the value they hold.
 */
package com.torneno.core.expr.fn.ref;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class Devariant {
    private Devariant() {
    }

    public static Value devariant(Value value) {
        Value v = value;
        while (v != null && v.getType() == Type.VARIANT && v.getValue() instanceof Value) {
            v = (Value) v.getValue();
        }
        return v instanceof Variant ? new Value(v.getType(), v.getValue()) : v;
    }
}
