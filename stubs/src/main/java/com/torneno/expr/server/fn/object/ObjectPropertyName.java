/*
 * Stand-in for the platform's design object properties: the name each has in queries and results,
 * and the type of its value.
 */
package com.torneno.expr.server.fn.object;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public enum ObjectPropertyName {
    UUID("uuid", Type.STRING),
    ID("id", Type.INTEGER),
    TYPE_ID("typeId", Type.INTEGER),
    IS_ENVIRONMENT_SPECIFIC("isEnvironmentSpecific", Type.BOOLEAN),
    DEACTIVATED("deactivated", Type.BOOLEAN);

    private final String parameterName;
    private final Type<?> type;

    ObjectPropertyName(String parameterName, Type<?> type) {
        this.parameterName = parameterName;
        this.type = type;
    }

    public String getParameterName() {
        return parameterName;
    }

    /** The property's storage (String, Long, Boolean) as a value of its type. */
    public Value toValue(Object storage) {
        return type.cast(new Value(Type.VARIANT, storage), null);
    }
}
