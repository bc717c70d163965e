/*
 * Stand-in for the platform's design object facade: reads properties of design objects as the
 * script context's user.
 */
package com.torneno.object;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.AppianObjectService.DesignObject;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppianObjectServiceFacade {
    private final AppianScriptContext context;

    public AppianObjectServiceFacade(AppianScriptContext context) {
        this.context = context;
    }

    /** The asked properties of each object found, by uuid; a missing object is absent. */
    public ImmutableMap<String, Dictionary> getAll(List<TypedUuid> objects, ObjectPropertyName[] properties) {
        ImmutableMap.Builder<String, Dictionary> result = ImmutableMap.builder();
        for (DesignObject o : AppianObjectService.objects(context.getServiceContext())) {
            if (objects.stream().anyMatch(t -> t.uuid().equals(o.uuid()) && t.type().getType().getTypeId().equals(o.typeId()))) {
                Map<String, Value> values = new LinkedHashMap<>();
                for (ObjectPropertyName p : properties) {
                    values.put(p.getParameterName(), p.toValue(o.get(p.getParameterName())));
                }
                result.put(o.uuid(), new Dictionary(values));
            }
        }
        return result.buildKeepingLast();
    }
}
