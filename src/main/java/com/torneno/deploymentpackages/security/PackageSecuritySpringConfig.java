/*
 * Registers one PackageAccess bean in the Spring context, so other beans can have it injected.
 */
package com.torneno.deploymentpackages.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PackageSecuritySpringConfig {
    @Bean
    PackageAccess packageAccess() {
        return new PackageAccess();
    }
}
