/*
 * Creates three expression-function beans and exposes them together as one FunctionSupplier. Each
 * function is keyed by its own FN_ID. Spring passes the same singleton instances built by the
 * three factory methods into packageUtilFunctions, so the supplier holds those instances and not
 * new copies.
 */
package com.torneno.deploymentpackages.functions.util;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.deploymentpackages.functions.plugins.FilterIaTypeFunction;
import com.torneno.deploymentpackages.functions.plugins.PluginKeyToReferenceObjectFunction;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DeploymentPackagesUtilFunctionsSpringConfig {
  @Bean
  FilterIaTypeFunction filterIaTypeFunction() {
    return new FilterIaTypeFunction();
  }

  @Bean
  GetCountOfObjectsAsAdmin adminCountOfObjects() {
    return new GetCountOfObjectsAsAdmin();
  }

  @Bean
  PluginKeyToReferenceObjectFunction pluginKeyToReferenceObjectFunction() {
    return new PluginKeyToReferenceObjectFunction();
  }

  @Bean
  FunctionSupplier packageUtilFunctions(
      FilterIaTypeFunction filterIaTypeFunction,
      GetCountOfObjectsAsAdmin getCountOfObjectsAsAdmin,
      PluginKeyToReferenceObjectFunction pluginKeyToReferenceObjectFunction
  ) {
    // Guava's ImmutableMap builder throws when two entries share a key, so two functions with the
    // same FN_ID would make build() fail and stop the context from starting. The map keeps
    // insertion order.
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
        .put(GetCountOfObjectsAsAdmin.FN_ID, getCountOfObjectsAsAdmin)
        .put(FilterIaTypeFunction.FN_ID, filterIaTypeFunction)
        .put(PluginKeyToReferenceObjectFunction.FN_ID, pluginKeyToReferenceObjectFunction)
        .build();
    return new FunctionSupplier(functions);
  }
}
