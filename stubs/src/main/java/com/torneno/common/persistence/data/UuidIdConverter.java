/*
 * Stand-in for the platform's uuid to id converter over all design objects.
 */
package com.torneno.common.persistence.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.object.AppianObjectService;
import com.torneno.object.AppianObjectService.DesignObject;
import com.torneno.services.ServiceContextFactory;

import java.util.HashMap;
import java.util.Map;

public class UuidIdConverter {
    /** The id of each live object of the given type; -1 for a deactivated datatype, absent when unknown. */
    public Map<String, Long> getLongIdFromUuid(Map<String, Type> uuidToType) {
        Map<String, Long> ids = new HashMap<>();
        for (DesignObject o : AppianObjectService.objects(ServiceContextFactory.getAdministratorServiceContext())) {
            Type type = uuidToType.get(o.uuid());
            if (type != null && type.getTypeId().equals(o.typeId())) {
                ids.put(o.uuid(), o.deactivated() ? -1L : o.id());
            }
        }
        return ids;
    }
}
