/*
 * Stand-in for the platform's shared configuration: the DataSource of the platform database (H2 in
 * memory unless the setting platform.datasource.url names another JDBC URL) and the provider of the
 * current user's service context.
 */
package com.torneno.common.config;

import com.torneno.services.spring.ServiceContextProvider;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

@Configuration
public class AppianSharedSpringConfig {
    public static final String DATASOURCE_URL = "platform.datasource.url";

    @Bean
    DataSource dataSource() {
        return new DriverManagerDataSource(
                System.getProperty(DATASOURCE_URL, "jdbc:h2:mem:deploymentpackages;DB_CLOSE_DELAY=-1"));
    }

    @Bean
    ServiceContextProvider serviceContextProvider() {
        return new ServiceContextProvider();
    }
}
