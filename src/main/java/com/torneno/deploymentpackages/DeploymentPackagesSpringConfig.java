/*
 * Aggregates the deployment-packages Spring configuration. Importing this one class brings in the
 * content, functions, ICF, monitoring, service, package-cleanup messaging, Smart Reminder cache
 * and feature-toggle bean definitions, so a context only needs to reference this class. It
 * declares no beans of its own, and the imported classes are independent configurations rather
 * than a call sequence.
 */
package com.torneno.deploymentpackages;

import com.torneno.deploymentpackages.cache.PackageSmartReminderCacheSpringConfig;
import com.torneno.deploymentpackages.content.DeploymentPackagesContentSpringConfig;
import com.torneno.deploymentpackages.functions.DeploymentPackagesFunctionsSpringConfig;
import com.torneno.deploymentpackages.icf.DeploymentPackagesIcfSpringConfig;
import com.torneno.deploymentpackages.kafka.message.PackageCleanupMessagingSpringConfig;
import com.torneno.deploymentpackages.monitoring.DeploymentPackagesMonitoringSpringConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        DeploymentPackagesContentSpringConfig.class,
        DeploymentPackagesFunctionsSpringConfig.class,
        DeploymentPackagesIcfSpringConfig.class,
        DeploymentPackagesMonitoringSpringConfig.class,
        DeploymentPackagesServiceSpringConfig.class,
        PackageCleanupMessagingSpringConfig.class,
        PackageSmartReminderCacheSpringConfig.class,
        PackageSmartReminderFeatureToggleSpringConfig.class
})
public class DeploymentPackagesSpringConfig {}
