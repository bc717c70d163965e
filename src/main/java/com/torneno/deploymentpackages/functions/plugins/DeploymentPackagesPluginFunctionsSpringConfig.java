/*
 * Spring configuration that imports the package service, DTO utility and plugin configuration
 * contexts. It builds the plugin-related beans from the PackageService, PackageDtoUtils and
 * PluginConfigurationService those contexts provide. The add and remove reactions are exposed
 * directly as beans. The lookup function is wrapped in a FunctionSupplier keyed by its FN_ID.
 */
package com.torneno.deploymentpackages.functions.plugins;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.deploymentpackages.DeploymentPackagesServiceSpringConfig;
import com.torneno.deploymentpackages.functions.util.DeploymentPackagesUtilSpringConfig;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.plugins.DeployPluginSpringConfig;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        DeploymentPackagesServiceSpringConfig.class,
        DeploymentPackagesUtilSpringConfig.class,
        DeployPluginSpringConfig.class
})
public class DeploymentPackagesPluginFunctionsSpringConfig {

    // Shares the injected PackageService and PackageDtoUtils with the remove reaction.
    @Bean
    AddPluginsToPackageReaction addPluginsToPackageReaction(final PackageService packageService,
                                                            final PackageDtoUtils packageDtoUtils) {
        return new AddPluginsToPackageReaction(packageService, packageDtoUtils);
    }

    // Built the same way as the add reaction, differing only in which service call runUpdate
    // makes.
    @Bean
    RemovePluginsFromPackageReaction removePluginsFromPackageReaction(final PackageService packageService,
                                                                      final PackageDtoUtils packageDtoUtils) {
        return new RemovePluginsFromPackageReaction(packageService, packageDtoUtils);
    }

    // The supplier's map holds a single entry, pairing GetPluginsByPackageUuidFunction.FN_ID with
    // the bean below.
    @Bean
    FunctionSupplier deploymentPackagesPluginFunctions(GetPluginsByPackageUuidFunction getPluginsByPackageUuidFunction) {
        ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function> builder()
                .put(GetPluginsByPackageUuidFunction.FN_ID, getPluginsByPackageUuidFunction)
                .build();
        return new FunctionSupplier(functions);
    }

    // Needs PluginConfigurationService, supplied through the imported plugin configuration, to
    // resolve plugin names.
    @Bean
    GetPluginsByPackageUuidFunction getPluginsByPackageUuidFunction(
            PackageService packageService,
            PluginConfigurationService pluginConfigurationService) {
        return new GetPluginsByPackageUuidFunction(packageService, pluginConfigurationService);
    }
}
