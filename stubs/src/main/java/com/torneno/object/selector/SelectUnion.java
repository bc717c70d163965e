/*
 * Stand-in for the platform's union of selectors.
 */
package com.torneno.object.selector;

import java.util.List;
import java.util.stream.Collectors;

public class SelectUnion extends Select {
    private final List<Select> selects;

    public SelectUnion(List<Select> selects) {
        this.selects = selects;
    }

    @Override
    public SelectId performSelectTransform(SelectContext context) {
        return new SelectId(selects.stream().flatMap(s -> s.performSelectTransform(context).getReferences().stream())
                .distinct().collect(Collectors.toList()));
    }
}
