/*
 * Spring configuration that builds the deployment-package persistence functions and reactions from
 * services supplied by the imported configurations. Read-only expression functions are created as
 * beans and then collected, keyed by their FN_ID, into one FunctionSupplier. Reactions are
 * separate beans that are not put in that map. Every bean method receives its dependencies by type
 * from the container, so adding a function means defining its bean and also adding it as a
 * parameter and a map entry of the supplier.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.ExtendedUserService;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.persistence.data.UuidIdConverter;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.deploymentpackages.DeploymentPackagesServiceSpringConfig;
import com.torneno.deploymentpackages.functions.util.DeploymentPackagesUtilSpringConfig;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.icf.IcfRequirementChecker;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.security.PackageAccess;
import com.torneno.deploymentpackages.security.PackageSecuritySpringConfig;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.security.SecuritySpringConfig;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;
import com.torneno.type.TypeSpringConfig;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Beans injected below but not defined in this class, such as PackageService, PackageAccess,
 * SecurityEscalator or SafeTracer, have to come from these imports or elsewhere in the context;
 * Spring fails at start-up if one is missing.
 */
@Configuration
@Import({ AgSpringConfig.class,
		  AppianLegacyServicesSpringConfig.class,
		  AppianSharedSpringConfig.class,
		  DeploymentPackagesServiceSpringConfig.class,
		  DeploymentPackagesUtilSpringConfig.class,
		  EngFeatureTogglesSpringConfig.class,
		  ObjectQuerySpringConfig.class,
		  PackageSecuritySpringConfig.class,
		  SecuritySpringConfig.class,
		  TracingSpringConfig.class,
		  TypeSpringConfig.class,
		  SecurityContextHelperSpringConfig.class})
public class DeploymentPackagesPersistenceFunctionsSpringConfig {
	
	// Each parameter is resolved by type, so it matches the beans defined below even where the
	// bean method's name differs from the class, as with getDefaultPkgForUser or
	// getPackageMetadataByUuidFunction.
	@Bean
	FunctionSupplier deploymentPackagesPersistenceFunctions(
		GetPkgByUuid getPkgByUuid,
		GetPkgObjectsByPkgUuid getPkgObjectsByPkgUuid,
		PackageExistsByName packageExistsByName,
		CountPackagesByAppUuid countPackagesByAppUuid,
		GetPackagesByAppUuidFunction  getPackagesByAppUuidFunction,
        GetPackageIdentifiersByAppUuidFunction getPackageIdentifiersByAppUuidFunction,
		GetAllPkgAppUuids getAllPkgAppUuids,
		GetAppPatchByPkgUuid getAppPatchByPkgUuid,
		AllValidPackages allValidPackages,
		GetLastModifiedPkgUuidForUser getLastModifiedPkgUuidForUser,
		GetDefaultPkgName getDefaultPkgName,
		ArePackagesEditable arePackagesEditable,
		GetEditablePackages getEditablePackages,
		GetDbScriptsByPackageUuidFunction getDbScriptsByPackageUuidFunction,
		GetPackagesWithMetadataByUuidsFunction getPackagesWithMetadataByUuidsFunction)
	{
		// Guava's builder throws at build() if two entries share a key, so the fifteen functions
		// here need fifteen distinct FN_ID values.
		ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
			.put(GetPkgObjectsByPkgUuid.FN_ID, getPkgObjectsByPkgUuid)
            .put(GetPkgByUuid.FN_ID, getPkgByUuid)
            .put(PackageExistsByName.FN_ID, packageExistsByName)
			.put(CountPackagesByAppUuid.FN_ID, countPackagesByAppUuid)
			.put(GetPackagesByAppUuidFunction.FN_ID, getPackagesByAppUuidFunction)
            .put(GetPackageIdentifiersByAppUuidFunction.FN_ID, getPackageIdentifiersByAppUuidFunction)
			.put(GetAllPkgAppUuids.FN_ID, getAllPkgAppUuids)
			.put(GetAppPatchByPkgUuid.FN_ID, getAppPatchByPkgUuid)
			.put(AllValidPackages.FN_ID, allValidPackages)
			.put(GetLastModifiedPkgUuidForUser.FN_ID, getLastModifiedPkgUuidForUser)
            .put(GetDefaultPkgName.FN_ID, getDefaultPkgName)
			.put(ArePackagesEditable.FN_ID, arePackagesEditable)
            .put(GetEditablePackages.FN_ID, getEditablePackages)
			.put(GetDbScriptsByPackageUuidFunction.FN_ID, getDbScriptsByPackageUuidFunction)
			.put(GetPackagesWithMetadataByUuidsFunction.FN_ID, getPackagesWithMetadataByUuidsFunction)
            .build();
		// The map handed to the supplier is immutable and cannot be changed once built.
		return new FunctionSupplier(functions);
	}
	
	// Reaction beans like this one are not registered in the function map above; they are
	// reachable only as beans of their own type.
	@Bean
	CreatePkgReaction createPkg(
			PackageService packageService, 
			SecurityContextProvider securityContextProvider) 
	{
		return new CreatePkgReaction(packageService, securityContextProvider);
	}

	// The feature toggle client is passed through to DeletePkgsReaction, which stores it but does
	// not read it.
	@Bean
	DeletePkgsReaction deletePkgsReaction(
			PackageService packageService, 
			LegacyServiceProvider legacyServiceProvider,
			FeatureToggleClient featureToggleClient,
			SecurityEscalator securityEscalator, 
			PackageAccess packageAccess,
			SecurityContextProvider securityContextProvider) 
	{
		// The arguments follow the constructor's order, which takes the legacy service provider
		// before the feature toggle client.
		return new DeletePkgsReaction(
				packageService, 
				legacyServiceProvider,
				featureToggleClient, 
				securityEscalator, 
				packageAccess, 
				securityContextProvider);
	}
	
	// No PackageAccess is injected here; the reaction relies on PackageService.update throwing
	// PrivilegeException when the edit is not allowed.
	@Bean
	EditPkgReaction editPkgReaction(
			PackageService packageService, 
			SecurityContextProvider securityContextProvider) 
	{
		return new EditPkgReaction(packageService, securityContextProvider);
	}

	// GetPkgObjectsByPkgUuid, GetPkgByUuid and GetAppPatchByPkgUuid all take the same three
	// collaborators: the DTO helpers, the package service and the access checker.
	@Bean
	GetPkgObjectsByPkgUuid getPkgObjectsByPkgUuid(		
			PackageDtoUtils packageDtoUtils, 
			PackageService packageService,
			PackageAccess packageAccess) 
	{
		return new GetPkgObjectsByPkgUuid(packageDtoUtils, packageService, packageAccess);
	}
	
	// Besides package data and access checks, this function also gets the user service and the
	// type service.
	@Bean
	GetPackagesByAppUuidFunction getPackagesByAppUuidFunction(
			PackageService packageService,
			ExtendedUserService extendedUserService,
			TypeService typeService,
			PackageAccess packageAccess) 
	{
		return new GetPackagesByAppUuidFunction(packageService, extendedUserService, typeService, packageAccess);
	}

    // Needs only the service and the access checker, fewer dependencies than the full-package
    // variant above.
    @Bean
    GetPackageIdentifiersByAppUuidFunction getPackageIdentifiersByAppUuidFunction(
        PackageService packageService,
        PackageAccess packageAccess)
    {
        return new GetPackageIdentifiersByAppUuidFunction(packageService, packageAccess);
    }
	
	@Bean
	GetPkgByUuid getPkgByUuid(		
			PackageDtoUtils packageDtoUtils, 
			PackageService packageService,
			PackageAccess packageAccess) 
	{
		return new GetPkgByUuid(packageDtoUtils, packageService, packageAccess);
	}

	// No access checker is passed, and the function returns every application uuid recorded on
	// packages whoever calls it.
	@Bean
	GetAllPkgAppUuids getAllPkgAppUuids(
			PackageService packageService) 
	{
		return new GetAllPkgAppUuids(packageService);
	}
	
	@Bean
	GetAppPatchByPkgUuid getAppPatchByPkgUuid(
			PackageDtoUtils packageDtoUtils, 
			PackageService packageService,
			PackageAccess packageAccess) 
	{
		return new GetAppPatchByPkgUuid(packageDtoUtils, packageService, packageAccess);
	}
	
	// The add and remove object reactions share the same three dependencies, including
	// IcfRequirementChecker.
	@Bean
	AddPkgObjectsReaction addPkgObjectsReaction(
			PackageService packageService, 
			SecurityContextProvider securityContextProvider,
			IcfRequirementChecker icfRequirementChecker)
	{
		return new AddPkgObjectsReaction(packageService, securityContextProvider, icfRequirementChecker);
	}
	
	// The method name removeObjectsSharedPkgReaction becomes the bean name; injection by type is
	// not affected by it.
	@Bean
	RemovePkgObjectsReaction removeObjectsSharedPkgReaction(
			PackageService packageService,
			SecurityContextProvider securityContextProvider,
			IcfRequirementChecker icfRequirementChecker)
	{
		return new RemovePkgObjectsReaction(packageService, securityContextProvider, icfRequirementChecker);
	}
	
	// Unlike the other object reactions, this one also receives a UuidIdConverter.
	@Bean 
	RemoveDeletedPackageObjectsReaction removeDeletedPackageObjectsReaction(
			PackageService packageService,
			UuidIdConverter uuidIdConverter,
			IcfRequirementChecker icfRequirementChecker,
			SecurityContextProvider securityContextProvider){
		return new RemoveDeletedPackageObjectsReaction(packageService, uuidIdConverter, icfRequirementChecker, securityContextProvider);
	}

	// PackageExistsByName, CountPackagesByAppUuid and AllValidPackages depend only on
	// PackageService.
	@Bean
	PackageExistsByName packageExistsByName(PackageService packageService) {
		return new PackageExistsByName(packageService);
	}
	
	@Bean
	CountPackagesByAppUuid countPackagesByAppUuid(PackageService packageService) {
		return new CountPackagesByAppUuid(packageService);
	}
	
	@Bean
	AllValidPackages allValidPackages(PackageService packageService) {
		return new AllValidPackages(packageService);
	}
	
	// The bean is named getDefaultPkgForUser but typed GetLastModifiedPkgUuidForUser, which is
	// what the supplier parameter matches.
	@Bean
	GetLastModifiedPkgUuidForUser getDefaultPkgForUser(PackageService packageService) {
		return new GetLastModifiedPkgUuidForUser(packageService);
	}

    // Gets the security context and ExtendedUserService in addition to the package service.
    @Bean
    GetDefaultPkgName getDefaultPkgName(
        PackageService packageService,
        SecurityContextProvider securityContextProvider,
        ExtendedUserService extendedUserService
    ){
        return new GetDefaultPkgName(packageService, securityContextProvider, extendedUserService);
    }

    // ArePackagesEditable and GetEditablePackages receive the same three dependencies: the package
    // service, the security context and the access checker.
    @Bean
    ArePackagesEditable arePackagesEditable(
        PackageService packageService,
        SecurityContextProvider securityContextProvider,
        PackageAccess packageAccess
    ) {
        return new ArePackagesEditable(packageService, securityContextProvider, packageAccess);
    }

    @Bean
    GetEditablePackages getEditablePackages(
        PackageService packageService,
        SecurityContextProvider securityContextProvider,
        PackageAccess packageAccess
    ) {
        return new GetEditablePackages(packageService, securityContextProvider, packageAccess);
    }
	
	// Built without a security context or an access checker.
	@Bean
	AddDataSourceToPackageReaction addDataSourceToPackageReaction(
			PackageDtoUtils packageDtoUtils, 
			PackageService packageService) 
	{
		return new AddDataSourceToPackageReaction(packageDtoUtils, packageService);
	}
	
    // This reaction, UpdateDbScriptsForPackageReaction and GetDbScriptsByPackageUuidFunction
    // receive a SecurityEscalator, as DeletePkgsReaction does.
    @Bean
    ActivateDbScriptsForDownloadReaction activateDbScriptsForDownloadReaction(
        LegacyServiceProvider legacyServiceProvider,
        SecurityEscalator securityEscalator,
        PackageDtoUtils packageDtoUtils,
        SecurityContextProvider securityContextProvider
    ) {
        return new ActivateDbScriptsForDownloadReaction(
            legacyServiceProvider, 
            securityEscalator, 
            packageDtoUtils, 
            securityContextProvider
        );
    }

    @Bean
    UpdateDbScriptsForPackageReaction updateDbScriptsForPackageReaction(
        PackageService packageService,
        LegacyServiceProvider legacyServiceProvider,
        SecurityEscalator securityEscalator,
        PackageDtoUtils packageDtoUtils
    ) {
        return new UpdateDbScriptsForPackageReaction(
            packageService, 
            legacyServiceProvider, 
            securityEscalator, 
            packageDtoUtils
        );
    }

    // Wired without a SecurityEscalator, so its deletes run with the caller's own rights.
    @Bean
    DeleteSelfOwnedDbScriptsReaction deleteSelfOwnedDbScripts(
        LegacyServiceProvider legacyServiceProvider,
        PackageDtoUtils packageDtoUtils,
        SecurityContextProvider securityContextProvider
    ){
        return new DeleteSelfOwnedDbScriptsReaction(
            legacyServiceProvider, 
            packageDtoUtils, 
            securityContextProvider
        );
    }

    @Bean
	GetDbScriptsByPackageUuidFunction getDbScriptsByPackageUuidFunction(
			PackageService packageService, 
			PackageDtoUtils packageDtoUtils,
			SecurityEscalator securityEscalator, 
			PackageAccess packageAccess
	) {
		return new GetDbScriptsByPackageUuidFunction(packageService, packageDtoUtils, securityEscalator, packageAccess);
	}

	// The bean name differs from the type GetPackagesWithMetadataByUuidsFunction, but the supplier
	// parameter still matches it by type. This is the only bean in the class that receives
	// SafeTracer.
	@Bean
	GetPackagesWithMetadataByUuidsFunction getPackageMetadataByUuidFunction(
			PackageService packageService,
			PackageAccess packageAccess,
			SafeTracer safeTracer,
			ExtendedUserService extendedUserService
	) {
		return new GetPackagesWithMetadataByUuidsFunction(packageService, packageAccess, safeTracer, extendedUserService);
	}
}
