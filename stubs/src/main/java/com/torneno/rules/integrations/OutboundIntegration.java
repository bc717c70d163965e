/*
 * Stand-in for the platform's integration: content with properties, some of them specific to the
 * environment (ICF properties).
 */
package com.torneno.rules.integrations;

import com.torneno.suiteapi.content.Content;
import com.torneno.type.AppianTypeLong;

import java.util.Map;
import java.util.Set;

public class OutboundIntegration extends Content {
    private final Map<String, String> properties;
    private final Set<String> icfPropertyNames;

    public OutboundIntegration(String uuid, String name, Map<String, String> properties, Set<String> icfPropertyNames) {
        setUuid(uuid);
        setName(name);
        this.properties = properties;
        this.icfPropertyNames = icfPropertyNames;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Set<String> getIcfPropertyNames() {
        return icfPropertyNames;
    }

    @Override
    public Long getObjectTypeId() {
        return AppianTypeLong.OUTBOUND_INTEGRATION;
    }
}
