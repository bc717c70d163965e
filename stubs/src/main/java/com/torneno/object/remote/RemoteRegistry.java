/*
 * Stand-in for the platform's registry of remote design object types; empty until a type is registered.
 */
package com.torneno.object.remote;

import com.torneno.core.expr.portable.Type;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

public class RemoteRegistry {
    private static final List<RemoteDesignObjectDefinition> DEFINITIONS = new CopyOnWriteArrayList<>();

    public static void register(RemoteDesignObjectDefinition definition) {
        DEFINITIONS.add(definition);
    }

    public static List<Type> getRemoteObjectTypes() {
        return DEFINITIONS.stream().map(RemoteDesignObjectDefinition::getType).collect(Collectors.toList());
    }

    public Optional<RemoteDesignObjectDefinition> getRemoteObjectForQname(QName qname) {
        return DEFINITIONS.stream().filter(d -> d.getType().getQName().equals(qname)).findFirst();
    }
}
