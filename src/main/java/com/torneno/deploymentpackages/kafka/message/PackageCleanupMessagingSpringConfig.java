/*
 * Spring configuration that builds the package cleanup consumer as a bean. Its imported
 * configurations provide the beans injected as parameters (topic manager, cleanup settings,
 * package service, legacy services, ICF checker, security escalator and message handler). The bean
 * is created only after the bean named dependencyCalculationKafkaTopic exists, and because the
 * consumer registers with the topic manager in its constructor, creating this bean also starts its
 * subscription.
 */
package com.torneno.deploymentpackages.kafka.message;

import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.deploymentpackages.icf.IcfRequirementChecker;
import com.torneno.deploymentpackages.kafka.monitoring.PackageCleanupConfiguration;
import com.torneno.deploymentpackages.kafka.monitoring.PackageCleanupConfigurationSpringConfig;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.fullobjectdependency.messaging.DependencyCalculationKafkaMessageHandler;
import com.torneno.fullobjectdependency.messaging.DependencyCalculationMessagingSpringConfig;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityEscalator;

import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        AppianLegacyServicesSpringConfig.class,
        DependencyCalculationMessagingSpringConfig.class,
        KafkaInAeSpringConfig.class,
        PackageCleanupConfigurationSpringConfig.class,
        SecurityContextHelperSpringConfig.class
})
public class PackageCleanupMessagingSpringConfig {

    // The bean name comes from the method name and so ends in Topic, though it holds the consumer.
    // @DependsOn forces creation after dependencyCalculationKafkaTopic, whose setup the consumer's
    // registration follows.
    @Bean
    @DependsOn("dependencyCalculationKafkaTopic")
    public PackageCleanupMessageKafkaConsumer packageCleanupMessageKafkaTopic(KafkaTopicManager kafkaTopicManager,
                                                 PackageCleanupConfiguration packageCleanupConfiguration,
                                                 PackageService packageService,
                                                 LegacyServiceProvider legacyServiceProvider,
                                                 IcfRequirementChecker icfRequirementChecker,
                                                 SecurityEscalator securityEscalator,
                                                 DependencyCalculationKafkaMessageHandler dependencyCalculationKafkaMessageHandler) {
        // The logger is created here for the consumer class and handed in, while every other
        // argument is passed through unchanged from the injected beans.
        return new PackageCleanupMessageKafkaConsumer(
                kafkaTopicManager,
                packageCleanupConfiguration,
                packageService,
                legacyServiceProvider,
                LoggerFactory.getLogger(PackageCleanupMessageKafkaConsumer.class),
                icfRequirementChecker,
                securityEscalator,
                dependencyCalculationKafkaMessageHandler
        );
    }
}
