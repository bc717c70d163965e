/*
 * Spring configuration that provides the PackageDtoUtils bean. It imports three other
 * configurations into the same context, alongside this class.
 */
package com.torneno.deploymentpackages.functions.util;

import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.ExtendedUserService;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.deploymentpackages.DeploymentPackagesServiceSpringConfig;
import com.torneno.deploymentpackages.persistence.service.PackageService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
  AgSpringConfig.class,
  AppianLegacyServicesSpringConfig.class,
  DeploymentPackagesServiceSpringConfig.class
})
public class DeploymentPackagesUtilSpringConfig {
  // Spring resolves the user service, the legacy service provider and the package service by type
  // from the context, which includes the imported configurations, and passes them to the
  // constructor.
  @Bean
  PackageDtoUtils packageDtoUtils(
      ExtendedUserService extendedUserService,
      LegacyServiceProvider legacyServiceProvider,
      PackageService packageService) {
    return new PackageDtoUtils(extendedUserService, legacyServiceProvider, packageService);
  }
}
