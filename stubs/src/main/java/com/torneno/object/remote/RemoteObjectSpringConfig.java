/*
 * Stand-in for the platform's remote design object configuration.
 */
package com.torneno.object.remote;

import com.torneno.object.remote.capability.RemoteDesignObjectCapabilityService;
import com.torneno.object.remote.ix.RemoteDesignObjectZipper;
import com.torneno.rdo.client.invoker.ApiClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RemoteObjectSpringConfig {
    @Bean
    public ApiClientSupplier<ApiClient, RemoteDesignObjectDefinition> apiClientSupplier() {
        return new ApiClientSupplier<>();
    }

    @Bean
    public RemoteDesignObjectZipper remoteDesignObjectZipper() {
        return new RemoteDesignObjectZipper();
    }

    @Bean
    public RemoteRegistry remoteRegistry() {
        return new RemoteRegistry();
    }

    @Bean
    public RemoteDesignObjectCapabilityService remoteDesignObjectCapabilityService() {
        return new RemoteDesignObjectCapabilityService();
    }
}
