/*
 * Wires the ICF expression functions and the ICF update reaction as Spring beans. The two
 * functions are also gathered into one FunctionSupplier keyed by each class's FN_ID, while the
 * reaction is exposed as a bean of its own. Each bean gets its dependencies from the context,
 * which includes the two configurations named in @Import.
 */
package com.torneno.deploymentpackages.functions.icf;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.deploymentpackages.functions.util.DeploymentPackagesUtilSpringConfig;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.icf.DeploymentPackagesIcfSpringConfig;
import com.torneno.deploymentpackages.icf.IcfRequirementCheckerImpl;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.security.auth.SecurityEscalator;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ DeploymentPackagesUtilSpringConfig.class, DeploymentPackagesIcfSpringConfig.class })
public class DeploymentPackagesIcfFunctionsSpringConfig {
	@Bean
	FunctionSupplier deploymentPackagesIcfFunctions(
		GetIcfByPackageUuidFunction getIcfByPackageUuidFunction,
		SetPkgIcfStatusFunction setPkgIcfStatusFunction
	) {
		// ImmutableMap.Builder.build() throws IllegalArgumentException on duplicate keys, so two
		// functions sharing an FN_ID would fail context startup rather than one replacing the
		// other.
		ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
			.put(GetIcfByPackageUuidFunction.FN_ID, getIcfByPackageUuidFunction)
			.put(SetPkgIcfStatusFunction.FN_ID, setPkgIcfStatusFunction)
			.build();

		return new FunctionSupplier(functions);
	}

	// The reaction is not added to the supplier map; it identifies itself through its own
	// getKey().
	@Bean
	UpdateIcfInPkgReaction updateIcfInPkgReaction(
		PackageService packageService,
		LegacyServiceProvider legacyServiceProvider,
		SecurityEscalator securityEscalator,
		IcfRequirementCheckerImpl icfRequirementCheckerImpl
	) {
		return new UpdateIcfInPkgReaction(
			packageService,
			legacyServiceProvider,
			securityEscalator,
			icfRequirementCheckerImpl
		);
	}

	@Bean
	GetIcfByPackageUuidFunction getIcfByPackageUuidFunction(
		PackageService packageService,
		PackageDtoUtils packageDtoUtils,
		SecurityEscalator securityEscalator,
		LegacyServiceProvider legacyServiceProvider
	) {
		return new GetIcfByPackageUuidFunction(
			packageService,
			packageDtoUtils,
			securityEscalator,
			legacyServiceProvider
		);
	}

	@Bean
	SetPkgIcfStatusFunction setPkgIcfStatusFunction(PackageService packageService) {
		return new SetPkgIcfStatusFunction(packageService);
	}
}
