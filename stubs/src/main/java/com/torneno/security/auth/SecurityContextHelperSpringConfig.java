/*
 * Stand-in for the platform's security context configuration.
 */
package com.torneno.security.auth;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SecurityContextHelperSpringConfig {
    @Bean
    SecurityContextProvider securityContextProvider() {
        return new SecurityContextProvider();
    }

    @Bean
    SecurityEscalator securityEscalator() {
        return new SecurityEscalator();
    }
}
