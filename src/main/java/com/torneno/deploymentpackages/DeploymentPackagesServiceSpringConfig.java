package com.torneno.deploymentpackages;

import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.deploymentpackages.persistence.service.PackageService;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Gives the package service on the platform's DataSource, after applying the packages schema to it.
 */
@Configuration
@Import(AppianSharedSpringConfig.class)
public class DeploymentPackagesServiceSpringConfig {
  /**
   * Building the template runs the schema script first, so every bean that receives this template
   * finds the tables in place.
   */
  @Bean
  NamedParameterJdbcTemplate deploymentPackagesJdbcTemplate(DataSource dataSource) {
    // The schema's statements may run again on an existing database.
    new ResourceDatabasePopulator(new ClassPathResource("deployment-packages-schema.sql")).execute(dataSource);
    // The template wraps the same DataSource that the schema was just applied to.
    return new NamedParameterJdbcTemplate(dataSource);
  }

  @Bean
  PackageService packageService(NamedParameterJdbcTemplate deploymentPackagesJdbcTemplate) {
    // The service depends on the template bean, so the schema has run before the service exists.
    return new PackageService(deploymentPackagesJdbcTemplate);
  }
}
