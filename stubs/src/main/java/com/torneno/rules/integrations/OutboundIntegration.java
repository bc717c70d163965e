/*
 * Stand-in for the platform's integration: content with properties, some of them specific to the
 * environment (ICF properties).
 */
package com.torneno.rules.integrations;

import com.torneno.suiteapi.content.PropertiesContent;
import com.torneno.type.AppianTypeLong;

import java.util.Map;
import java.util.Set;

public class OutboundIntegration extends PropertiesContent {
    public OutboundIntegration(String uuid, String name, Map<String, String> properties, Set<String> icfPropertyNames) {
        super(uuid, name, properties, icfPropertyNames);
    }

    @Override
    public Long getObjectTypeId() {
        return AppianTypeLong.OUTBOUND_INTEGRATION;
    }
}
