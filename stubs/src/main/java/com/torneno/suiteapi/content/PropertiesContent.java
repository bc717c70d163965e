/*
 * Stand-in for the platform's content with properties (connected systems, integrations), some of
 * them specific to the environment (ICF properties).
 */
package com.torneno.suiteapi.content;

import java.util.Map;
import java.util.Set;

public abstract class PropertiesContent extends Content {
    private final Map<String, String> properties;
    private final Set<String> icfPropertyNames;

    protected PropertiesContent(String uuid, String name, Map<String, String> properties, Set<String> icfPropertyNames) {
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
}
