/*
 * Spring configuration that builds the ICF beans: a package ICF generator, the three requirement
 * checkers and the object that chains them, a decrypter, and a producer of export drivers whose
 * output is discarded. The imported configurations supply the shared services these factory
 * methods take as parameters. The checkers are created as separate beans and handed to
 * IcfRequirementCheckerImpl, whose constructor links them into one chain, so the order of checks
 * is decided there rather than here.
 */
package com.torneno.deploymentpackages.icf;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.connectedsystems.http.ConnectedSystemsHttpSpringConfig;
import com.torneno.connectedsystems.http.ix.OutboundIntegrationIcfPropertyGenerator;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.encryption.FileEncryptionService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.data.connectedsystemix.ConnectedSystemIcfPropertyGenerator;
import com.torneno.object.AppianObjectService;
import com.torneno.object.AppianObjectServiceFacade;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.object.remote.ApiClientSupplier;
import com.torneno.object.remote.RemoteDesignObjectDefinition;
import com.torneno.object.remote.RemoteObjectSpringConfig;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.object.remote.capability.RemoteDesignObjectCapabilityService;
import com.torneno.object.remote.ix.RemoteDesignObjectZipper;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectType;
import com.torneno.rdo.client.invoker.ApiClient;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.google.common.base.Supplier;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Defines the dependency configuration necessary for Initial Configurations Files (ICF) support. These include ICF
 * generator classes, ICF requirement checkers, etc.
 */
@Configuration
@Import({
        AppianLegacyServicesSpringConfig.class,
        AppianSharedSpringConfig.class,
        ConnectedSystemsHttpSpringConfig.class,
        EncryptionSpringConfig.class,
        ObjectQuerySpringConfig.class,
        RemoteObjectSpringConfig.class
})
public class DeploymentPackagesIcfSpringConfig {
    // Number of content ids loaded per call by the connected systems checker; at 20, a package
    // with 50 such objects that all resolve is read in three calls of 20, 20 and 10.
    private static final int ICF_CALCULATOR_BATCH_SIZE = 20;

    // The producer holds no state, and as a bean it reaches the ICF generator by injection.
    @Bean
    ExportDriverProducer exportDriverProducer() {
        return new ExportDriverProducer();
    }

    @Bean
    PackagesIcfGeneratorImpl packagesIcfGenerator(
        ServiceContextProvider serviceContextProvider,
        LegacyServiceProvider legacyServiceProvider,
        AppianObjectService appianObjectService,
        ExportDriverProducer exportDriverProducer,
        SecurityEscalator securityEscalator,
        Supplier<KeyStoreConfig> keyStoreConfigSupplier
    ) {
        // The lambda runs on each get, so the selection reflects the remote object types
        // registered at that moment, not those present when this bean was built.
        Supplier<List<Select>> rdoSelector = () -> RemoteRegistry.getRemoteObjectTypes().stream()
                .map(SelectType::new)
                .collect(Collectors.toList());
        return new PackagesIcfGeneratorImpl(
                serviceContextProvider,
                legacyServiceProvider,
                appianObjectService,
                exportDriverProducer,
                securityEscalator,
                keyStoreConfigSupplier,
                rdoSelector
        );
    }

    @Bean
    RdoIcfRequirementChecker rdoIcfRequirementChecker(
            final ApiClientSupplier<ApiClient, RemoteDesignObjectDefinition> apiClientSupplier,
            final RemoteDesignObjectZipper remoteDesignObjectZipper,
            final FeatureToggleClient featureToggleClient,
            final RemoteRegistry remoteRegistry,
            final RemoteDesignObjectCapabilityService remoteDesignObjectCapabilityService
    ) {
        return new RdoIcfRequirementChecker(
                apiClientSupplier,
                remoteDesignObjectZipper,
                featureToggleClient,
                remoteRegistry,
                remoteDesignObjectCapabilityService
        );
    }

    @Bean
    ConstantsIcfRequirementChecker constantsIcfRequirementChecker() {
        // Each get builds a new script context from the administrator service context and wraps it
        // in a new facade, so the constants checker gets a fresh facade per check instead of one
        // held from startup.
        Supplier<AppianObjectServiceFacade> aosSupplier = () -> {
            AppianScriptContext adminScriptContext = AppianScriptContextBuilder
                    .init()
                    .serviceContext(ServiceContextFactory.getAdministratorServiceContext())
                    .build();
            return new AppianObjectServiceFacade(adminScriptContext);
        };
        return new ConstantsIcfRequirementChecker(aosSupplier);
    }

    @Bean
    ConnectedSystemsIcfRequirementChecker connectedSystemsIcfRequirementChecker(
        LegacyServiceProvider legacyServiceProvider,
        OutboundIntegrationIcfPropertyGenerator outboundIntegrationIcfPropertyGenerator,
        ConnectedSystemIcfPropertyGenerator connectedSystemIcfPropertyGenerator
    ) {
        // The batch size is fixed here rather than injected, so changing it means editing
        // ICF_CALCULATOR_BATCH_SIZE.
        return new ConnectedSystemsIcfRequirementChecker(
                ICF_CALCULATOR_BATCH_SIZE,
                legacyServiceProvider,
                outboundIntegrationIcfPropertyGenerator,
                connectedSystemIcfPropertyGenerator
        );
    }

    @Bean
    IcfRequirementChecker icfRequirementChecker(
            final PackageService packageService,
            ConstantsIcfRequirementChecker constantsIcfRequirementChecker,
            ConnectedSystemsIcfRequirementChecker connectedSystemsIcfRequirementChecker,
            RdoIcfRequirementChecker rdoIcfRequirementChecker
    ) {
        // Arguments follow the constructor's parameter order, which differs from this method's;
        // the constructor links constants, then RdoIcfRequirementChecker, then connected systems,
        // and keeps the constants checker as the head.
        return new IcfRequirementCheckerImpl(
                packageService,
                constantsIcfRequirementChecker,
                rdoIcfRequirementChecker,
                connectedSystemsIcfRequirementChecker
        );
    }

    @Bean
    IcfDecrypterImpl icfDecrypterImpl(FileEncryptionService fileEncryptionService) {
        return new IcfDecrypterImpl(fileEncryptionService);
    }
}
