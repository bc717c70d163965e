/*
 * Stand-in for the platform's selector of every object of a type.
 */
package com.torneno.object.selector;

import com.torneno.core.expr.portable.Type;

import java.util.stream.Collectors;

public class SelectType extends Select {
    private final Type type;

    public SelectType(Type type) {
        this.type = type;
    }

    @Override
    public SelectId performSelectTransform(SelectContext context) {
        return new SelectId(context.objects().stream().filter(o -> type.getTypeId().equals(o.typeId()))
                .map(SelectId::ref).collect(Collectors.toList()));
    }
}
