/*
 * Stand-in for the platform's capability service: what the remote server of a type can do.
 */
package com.torneno.object.remote.capability;

import com.torneno.object.remote.RemoteDesignObjectDefinition;

public class RemoteDesignObjectCapabilityService {
    public boolean hasCapability(RemoteDesignObjectDefinition definition, String capability) {
        return definition.getCapabilities().contains(capability);
    }
}
