/*
 * Declares two feature toggle definitions as beans, one for the package Smart Reminder and one for
 * adding to packages from design objects. They reach a context through the deployment-packages
 * aggregate import.
 */
package com.torneno.deploymentpackages;

import com.torneno.features.internal.FeatureToggleDefinition;

import org.springframework.context.annotation.Bean;

public class PackageSmartReminderFeatureToggleSpringConfig {
    @Bean
    FeatureToggleDefinition packageSmartReminderFeatureToggle() {
        return new FeatureToggleDefinition("ae.comprehensible-apps.package-smart-reminder", true);
    }

    @Bean
    FeatureToggleDefinition addToPkgFromDesignObjectsFeatureToggle() {
        return new FeatureToggleDefinition("ae.mining-data-prep.add-to-pkg-from-design-objects", false);
    }
}
