/*
 * Stand-in for the platform's type service: the datatypes (uuid, id, deactivated), in memory for the
 * whole host.
 */
package com.torneno.suiteapi.type;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TypeService {
    public record Datatype(String uuid, Long id, boolean deactivated) {
    }

    private static final Map<String, Datatype> DATATYPES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /** Adds a datatype, or sets whether an existing one is deactivated; returns its id. */
    public static Long putDatatype(String uuid, boolean deactivated) {
        return DATATYPES.compute(uuid, (u, old) ->
                new Datatype(u, old == null ? NEXT_ID.incrementAndGet() : old.id(), deactivated)).id();
    }

    public static Collection<Datatype> getDatatypes() {
        return DATATYPES.values();
    }
}
