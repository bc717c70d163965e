/*
 * Base for the package-cleanup collectors. It puts "package_cleanup_" in front of each subclass's
 * subsystem name before passing it to the shared service collector, so "kafka" becomes
 * "package_cleanup_kafka".
 */
package com.torneno.deploymentpackages.kafka.metrics;

import com.torneno.monitoring.prometheus.common.ServiceMetricsCollector;

/**
 * Template for the base metrics for package cleanup
 */
public abstract class PackageCleanupAbstractMetricsCollector extends ServiceMetricsCollector {
  private static final String SUBSYSTEM = "package_cleanup_";

  public PackageCleanupAbstractMetricsCollector(String subsystem) {
    super(SUBSYSTEM + subsystem);
  }
}
