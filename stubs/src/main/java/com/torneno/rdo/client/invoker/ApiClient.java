/*
 * Stand-in for the platform's remote design object client, and the in-memory remote server behind
 * it: the remote objects of every type, by uuid, each given an id when put.
 */
package com.torneno.rdo.client.invoker;

import com.torneno.object.remote.RemoteDesignObjectDefinition;
import com.torneno.rdo.client.model.RemoteIxDesignObject;

import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ApiClient {
    private static final Map<String, RemoteIxDesignObject> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private final RemoteDesignObjectDefinition definition;

    public ApiClient(RemoteDesignObjectDefinition definition) {
        this.definition = definition;
    }

    /** Puts an object on the remote server. */
    public static void putObject(RemoteIxDesignObject object) {
        object.setId(NEXT_ID.incrementAndGet());
        OBJECTS.put(object.getUuid(), object);
    }

    public static Collection<RemoteIxDesignObject> getObjects() {
        return OBJECTS.values();
    }

    /** The object of this client's type with the uuid; NoSuchElementException (not found) otherwise. */
    public RemoteIxDesignObject get(String uuid) {
        RemoteIxDesignObject object = OBJECTS.get(uuid);
        if (object == null || !object.getType().equals(definition.getType().getQName())) {
            throw new NoSuchElementException("No remote object " + uuid);
        }
        return object;
    }
}
