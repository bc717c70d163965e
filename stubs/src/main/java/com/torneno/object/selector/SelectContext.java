/*
 * Stand-in for the platform's selector context: the script context a selection runs in.
 */
package com.torneno.object.selector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.object.AppianObjectService;
import com.torneno.object.AppianObjectService.DesignObject;

import java.util.List;

public class SelectContext {
    private final AppianScriptContext context;

    public SelectContext(AppianScriptContext context) {
        this.context = context;
    }

    public AppianScriptContext getContext() {
        return context;
    }

    /** The design objects the context's user may see. */
    List<DesignObject> objects() {
        return AppianObjectService.objects(context.getServiceContext());
    }
}
