/*
 * Defines the beans for the packages content area, the system packages folder and the document
 * copier. Legacy services, feature toggles and security helpers come from the imported
 * configurations.
 */
package com.torneno.deploymentpackages.content;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.authz.SystemRoleAeImpl;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        AppianLegacyServicesSpringConfig.class,
        EngFeatureTogglesSpringConfig.class,
        SecurityContextHelperSpringConfig.class
})
public class DeploymentPackagesContentSpringConfig {
    @Bean
    PackagesFolder packagesFolder(FeatureToggleClient featureToggleClient) {
        // The content service is obtained with the administrator service context rather than a
        // user's.
        ContentService contentService = ServiceLocator.getContentService(ServiceContextFactory.getAdministratorServiceContext());
        // The designer group id is passed as a method reference and read once inside the
        // PackagesFolder constructor. That constructor looks up or creates the folder while this
        // bean is being built.
        return new PackagesFolder(contentService, SystemRoleAeImpl.DESIGNER::getGroupId, featureToggleClient);
    }

    @Bean
    DocumentCopyHelper documentCopyHelper(LegacyServiceProvider legacyServiceProvider, SecurityEscalator securityEscalator) {
        return new DocumentCopyHelper(legacyServiceProvider, securityEscalator);
    }
}
