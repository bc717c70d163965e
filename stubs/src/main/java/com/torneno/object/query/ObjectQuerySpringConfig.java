/*
 * Stand-in for the platform's object query configuration: gives the design object service and the
 * uuid to id converter.
 */
package com.torneno.object.query;

import com.torneno.common.persistence.data.UuidIdConverter;
import com.torneno.object.AppianObjectService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectQuerySpringConfig {
    @Bean
    public AppianObjectService appianObjectService() {
        return new AppianObjectService();
    }

    @Bean
    public UuidIdConverter uuidIdConverter() {
        return new UuidIdConverter();
    }
}
