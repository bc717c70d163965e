/*
 * Stand-in for the platform's selector of a container's contents: an application's member objects,
 * or the children of another container.
 */
package com.torneno.object.selector;

import com.torneno.core.expr.portable.Type;
import com.torneno.object.AppianObjectService.DesignObject;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.Application;
import com.torneno.suiteapi.content.Content;

import java.util.function.Predicate;
import java.util.stream.Collectors;

public class SelectContents extends Select {
    private final Type type;
    private final Long id;

    public SelectContents(Type type, Long id) {
        this.type = type;
        this.id = id;
    }

    /** The container's type. */
    public Type getType() {
        return type;
    }

    @Override
    public SelectId performSelectTransform(SelectContext context) {
        Content container = ServiceLocator.getContentService(context.getContext().getServiceContext()).getContent(id);
        Predicate<DesignObject> inside = container instanceof Application app
                ? o -> app.getObjectUuids().contains(o.uuid())
                : o -> o.source() instanceof Content c && id.equals(c.getParent());
        return new SelectId(context.objects().stream().filter(inside).map(SelectId::ref).collect(Collectors.toList()));
    }
}
