/*
 * Registers a single Spring bean that builds the package-cleanup monitoring configuration with its
 * no-argument constructor.
 */
package com.torneno.deploymentpackages.kafka.monitoring;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PackageCleanupConfigurationSpringConfig {
  @Bean
  public PackageCleanupConfiguration packageCleanupConfiguration() {
    return new PackageCleanupConfiguration();
  }
}
