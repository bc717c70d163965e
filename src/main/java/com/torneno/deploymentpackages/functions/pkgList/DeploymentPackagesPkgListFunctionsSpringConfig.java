/*
 * Spring configuration that exposes AddNonObjectPkgContentsReaction as a bean. It imports the
 * configurations that provide legacy services, package content helpers, the package service,
 * feature toggles and security helpers.
 */
package com.torneno.deploymentpackages.functions.pkgList;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.deploymentpackages.DeploymentPackagesServiceSpringConfig;
import com.torneno.deploymentpackages.content.DeploymentPackagesContentSpringConfig;
import com.torneno.deploymentpackages.content.DocumentCopyHelper;
import com.torneno.deploymentpackages.content.PackagesFolder;
import com.torneno.deploymentpackages.icf.PackagesIcfGenerator;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityEscalator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    AppianLegacyServicesSpringConfig.class,
    DeploymentPackagesContentSpringConfig.class,
    DeploymentPackagesServiceSpringConfig.class,
    EngFeatureTogglesSpringConfig.class,
    SecurityContextHelperSpringConfig.class
})
public class DeploymentPackagesPkgListFunctionsSpringConfig {

  // Spring resolves each parameter from the imported configurations and passes it to the
  // constructor in the same order the reaction declares.
  @Bean
  AddNonObjectPkgContentsReaction addNonObjectPkgContentsReaction(
      PackageService packageService,
      PackagesFolder packagesFolder,
      DocumentCopyHelper documentCopyHelper,
      FeatureToggleClient featureToggleClient,
      LegacyServiceProvider legacyServiceProvider,
      PackagesIcfGenerator packagesIcfGenerator,
      SecurityEscalator securityEscalator
  ) {
    return new AddNonObjectPkgContentsReaction(packageService, packagesFolder, documentCopyHelper, featureToggleClient,
        legacyServiceProvider, packagesIcfGenerator, securityEscalator);
  }
}
