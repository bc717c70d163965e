/*
 * Stand-in for the platform's constant: a value, possibly flagged as specific to an environment.
 */
package com.torneno.suiteapi.content;

import com.torneno.core.expr.portable.Value;
import com.torneno.type.AppianTypeLong;

public class Constant extends Content {
    private final Value value;
    private final boolean environmentSpecific;

    public Constant(String uuid, String name, Value value, boolean environmentSpecific) {
        setUuid(uuid);
        setName(name);
        this.value = value;
        this.environmentSpecific = environmentSpecific;
    }

    public Value getValue() {
        return value;
    }

    public boolean isEnvironmentSpecific() {
        return environmentSpecific;
    }

    @Override
    public Long getObjectTypeId() {
        return AppianTypeLong.CONTENT_CONSTANT;
    }
}
