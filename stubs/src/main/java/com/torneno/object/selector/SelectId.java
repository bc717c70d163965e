/*
 * Stand-in for the platform's selector of identified objects. Its items are typed ids until
 * resolved; resolved, they are references: a UserRef for a user, a ProcessRef for a process model,
 * the DesignObject for any other object.
 */
package com.torneno.object.selector;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.AppianObjectService.DesignObject;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.ProcessRef;
import com.torneno.type.refs.UserRef;

import java.util.ArrayList;
import java.util.List;

public class SelectId extends Select {
    private final List<?> items;

    public SelectId(List<?> items) {
        this.items = items;
    }

    public List<?> getReferences() {
        return items;
    }

    /** Unknown ids are dropped. */
    @Override
    public SelectId performSelectTransform(SelectContext context) {
        List<DesignObject> objects = context.objects();
        List<Object> refs = new ArrayList<>();
        for (Object item : items) {
            if (!(item instanceof Value value)) {
                refs.add(item);
            } else if (value.getType() == Type.USER) {
                UserRef user = ExtendedUserService.getUserByUsername(value.toString());
                if (user != null) {
                    refs.add(user);
                }
            } else if (!value.isNull()) {
                objects.stream().filter(o -> o.typeId().equals(value.getType().getTypeId()) && o.id() == value.longValue())
                        .forEach(o -> refs.add(ref(o)));
            }
        }
        return new SelectId(refs);
    }

    static Object ref(DesignObject object) {
        return AppianTypeLong.PROCESS_MODEL.equals(object.typeId()) ? new ProcessRef(object.id()) : object;
    }
}
