/*
 * Stand-in for the platform's typed-value literals; their storage is that of the Value of the same
 * type.
 */
package com.torneno.type.util;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

public final class TypedValues {
    private TypedValues() {
    }

    public static TypedValue tvBoolean(Boolean value) {
        return new TypedValue(AppianTypeLong.BOOLEAN, value == null ? null : value ? 1 : 0);
    }

    public static TypedValue tvInteger(Long value) {
        return new TypedValue(AppianTypeLong.INTEGER, value == null ? null : value.intValue());
    }

    public static TypedValue tvStrings(String[] values) {
        return new TypedValue(Type.LIST_OF_STRING.getTypeId(), values);
    }
}
