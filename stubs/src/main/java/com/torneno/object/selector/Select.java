/*
 * Stand-in for the platform's design object selector. Shapes read by getSelector: a value of a
 * design object type (storage: its id; a user value holds the username) gives a SelectId; a map
 * {contentsOf: <value of a design object type>} gives a SelectContents of that container (an
 * application's member objects, or a folder's children); a list gives one selector per item.
 */
package com.torneno.object.selector;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

public abstract class Select {
    /** Resolves the selector to the references of the objects it selects (see SelectId). */
    public abstract SelectId performSelectTransform(SelectContext context);

    public static List<Select> getSelector(Value[] values) {
        List<Select> selects = new ArrayList<>();
        for (Value value : values) {
            add(selects, Devariant.devariant(value));
        }
        return selects;
    }

    private static void add(List<Select> selects, Value value) {
        if (value.getValue() instanceof Object[] items) {
            for (Object item : items) {
                add(selects, Devariant.devariant(item instanceof Value v ? v : new Value(value.getType().getElementType(), item)));
            }
        } else if (value.getValue() instanceof Dictionary map && map.containsKey("contentsOf")) {
            Value container = map.getDevariantValue("contentsOf");
            selects.add(new SelectContents(container.getType(), container.longValue()));
        } else {
            selects.add(new SelectId(List.of(value)));
        }
    }
}
