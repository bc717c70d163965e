/*
 * Stand-in for the platform's configuration of the content service provider.
 */
package com.torneno.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianLegacyServicesSpringConfig {
    @Bean
    LegacyServiceProvider legacyServiceProvider() {
        return new LegacyServiceProvider();
    }
}
