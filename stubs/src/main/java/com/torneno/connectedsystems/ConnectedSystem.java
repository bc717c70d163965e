/*
 * Stand-in for the platform's connected system: content with properties, some of them specific to
 * the environment (ICF properties).
 */
package com.torneno.connectedsystems;

import com.torneno.suiteapi.content.PropertiesContent;
import com.torneno.type.AppianTypeLong;

import java.util.Map;
import java.util.Set;

public class ConnectedSystem extends PropertiesContent {
    public ConnectedSystem(String uuid, String name, Map<String, String> properties, Set<String> icfPropertyNames) {
        super(uuid, name, properties, icfPropertyNames);
    }

    @Override
    public Long getObjectTypeId() {
        return AppianTypeLong.CONNECTED_SYSTEM;
    }
}
