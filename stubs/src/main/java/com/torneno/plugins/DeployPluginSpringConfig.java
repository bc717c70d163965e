/*
 * Stand-in for the platform's plug-in configuration beans.
 */
package com.torneno.plugins;

import com.torneno.plugins.cfg.PluginConfigurationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DeployPluginSpringConfig {
    @Bean
    PluginConfigurationService pluginConfigurationService() {
        return new PluginConfigurationService();
    }
}
