/*
 * Stand-in for the platform's feature toggle configuration: gives the client over the declared toggles.
 */
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EngFeatureTogglesSpringConfig {
    @Bean
    public FeatureToggleClient featureToggleClient(List<FeatureToggleDefinition> definitions) {
        return new FeatureToggleClient(definitions);
    }
}
