/*
 * Stand-in for the platform's feature toggles: a toggle is on when the setting "feature.<name>" says
 * true, else by its declared default; an undeclared toggle without a setting is off.
 */
package com.torneno.features;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.features.internal.FeatureToggleDefinition;

import java.util.List;

public class FeatureToggleClient {
    private final List<FeatureToggleDefinition> definitions;

    public FeatureToggleClient(List<FeatureToggleDefinition> definitions) {
        this.definitions = List.copyOf(definitions);
    }

    public boolean isFeatureEnabled(String name) {
        String setting = AbstractConfiguration.getSetting("feature." + name);
        if (setting != null) {
            return Boolean.parseBoolean(setting.trim());
        }
        return definitions.stream().anyMatch(d -> d.getName().equals(name) && d.getDefaultValue());
    }
}
