/*
 * Spring wiring for deployment-package metrics logging. It builds the log scheduler bean from a
 * monitoring configuration and a package service that Spring injects.
 */
package com.torneno.deploymentpackages.monitoring;

import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.common.monitoring.MonitoringSharedSpringConfig;
import com.torneno.deploymentpackages.DeploymentPackagesServiceSpringConfig;
import com.torneno.deploymentpackages.persistence.service.PackageService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({DeploymentPackagesServiceSpringConfig.class, MonitoringSharedSpringConfig.class})
public class DeploymentPackagesMonitoringSpringConfig {

  @Bean
  public PackageMetricsLogScheduler metricsLogScheduler (final MonitoringConfiguration config,
                                                         final PackageService packageService) {
    return new PackageMetricsLogScheduler(config, packageService);
  }
}
