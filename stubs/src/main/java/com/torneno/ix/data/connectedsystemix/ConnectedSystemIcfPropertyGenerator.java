/*
 * Stand-in for the platform's ICF property generator of connected systems: the parameters entries
 * of their environment-specific properties.
 */
package com.torneno.ix.data.connectedsystemix;

import com.torneno.connectedsystems.ConnectedSystem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ConnectedSystemIcfPropertyGenerator {
    public boolean hasIcfProperties(ConnectedSystem connectedSystem) {
        return !connectedSystem.getIcfPropertyNames().isEmpty();
    }

    public Map<String, String> getIcfProperties(ConnectedSystem connectedSystem) {
        return entries("connectedSystem." + connectedSystem.getUuid(), connectedSystem.getProperties(), connectedSystem.getIcfPropertyNames());
    }

    /** "prefix.name" to the current value (empty when unset) of each named property. */
    public static Map<String, String> entries(String prefix, Map<String, String> properties, Set<String> names) {
        Map<String, String> entries = new LinkedHashMap<>();
        names.forEach(name -> entries.put(prefix + "." + name, properties.getOrDefault(name, "")));
        return entries;
    }
}
