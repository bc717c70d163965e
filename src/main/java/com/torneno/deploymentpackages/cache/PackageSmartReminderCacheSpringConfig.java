/*
 * Wires the Smart Reminder banner cache. One cache bean is built from the platform cache factory
 * and injected into both the read function and the put reaction, so writes made by the reaction
 * are visible to the function. Only the read function is exposed to expressions, through a
 * FunctionSupplier keyed by its id.
 */
package com.torneno.deploymentpackages.cache;

import com.torneno.cache.AppianCacheFactory;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(EngFeatureTogglesSpringConfig.class)
public class PackageSmartReminderCacheSpringConfig {

    @Bean
    PackageSmartReminderBannerCache packageSmartReminderBannerCache() {
        return new PackageSmartReminderBannerCache(AppianCacheFactory.getInstance());
    }

    @Bean
    GetPackageSmartReminderBannerFunction getPackageSmartReminderBannerFunction(PackageSmartReminderBannerCache cache) {
        return new GetPackageSmartReminderBannerFunction(cache);
    }

    @Bean
    PackageSmartReminderBannerPutReaction packageSmartReminderBannerPutReaction(PackageSmartReminderBannerCache cache) {
        return new PackageSmartReminderBannerPutReaction(cache);
    }

    @Bean
    public FunctionSupplier packageSmartReminderCacheFunctions(GetPackageSmartReminderBannerFunction getPackageSmartReminderBannerFunction) {
        ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
                .put(GetPackageSmartReminderBannerFunction.FN_ID, getPackageSmartReminderBannerFunction)
                .build();
        return new FunctionSupplier(functions);
    }
}
