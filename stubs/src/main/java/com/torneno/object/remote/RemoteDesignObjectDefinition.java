/*
 * Stand-in for the platform's remote design object type: the type, the feature toggle that turns it
 * on (none: always on) and the capabilities its remote server has.
 */
package com.torneno.object.remote;

import com.torneno.core.expr.portable.Type;
import com.torneno.features.FeatureToggleClient;

import java.util.Set;

public class RemoteDesignObjectDefinition {
    private final Type type;
    private final String featureToggle;
    private final Set<String> capabilities;

    public RemoteDesignObjectDefinition(Type type, String featureToggle, String... capabilities) {
        this.type = type;
        this.featureToggle = featureToggle;
        this.capabilities = Set.of(capabilities);
    }

    public Type getType() {
        return type;
    }

    public Set<String> getCapabilities() {
        return capabilities;
    }

    public boolean isFeatureEnabled(FeatureToggleClient featureToggleClient) {
        return featureToggle == null || featureToggleClient.isFeatureEnabled(featureToggle);
    }
}
