/*
 * Stand-in for the platform's connected systems configuration: gives the ICF property generators.
 */
package com.torneno.connectedsystems.http;

import com.torneno.connectedsystems.http.ix.OutboundIntegrationIcfPropertyGenerator;
import com.torneno.ix.data.connectedsystemix.ConnectedSystemIcfPropertyGenerator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectedSystemsHttpSpringConfig {
    @Bean
    public OutboundIntegrationIcfPropertyGenerator outboundIntegrationIcfPropertyGenerator() {
        return new OutboundIntegrationIcfPropertyGenerator();
    }

    @Bean
    public ConnectedSystemIcfPropertyGenerator connectedSystemIcfPropertyGenerator() {
        return new ConnectedSystemIcfPropertyGenerator();
    }
}
