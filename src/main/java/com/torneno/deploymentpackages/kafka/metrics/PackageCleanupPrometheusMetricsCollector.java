/*
 * Counts package-cleanup calculation exceptions and possibly incomplete results under the
 * "package_cleanup_calculation" subsystem. Both counters live on a single static instance, since
 * the constructor is private, and the exception count can be read back.
 */
package com.torneno.deploymentpackages.kafka.metrics;

import io.prometheus.client.Counter;

public final class PackageCleanupPrometheusMetricsCollector extends PackageCleanupAbstractMetricsCollector {
  private static final String CALCULATOR_SUBSYSTEM = "calculation";

  public final static PackageCleanupPrometheusMetricsCollector PACKAGE_CLEANUP_METRICS_COLLECTOR =
      new PackageCleanupPrometheusMetricsCollector();

  private PackageCleanupPrometheusMetricsCollector() {
    super(CALCULATOR_SUBSYSTEM);
  }

  /**
   * Instance field initializers run after the superclass constructor, so the subsystem name has
   * already been passed up when these counters are built.
   */
  private final Counter packageCleanupExceptionsCount = buildCounterOld("exception_count",
      "Exception count in the full dependency calculator");

  private final Counter calculationMayBeIncompleteCount = buildCounterOld("may_be_incomplete",
      "Count of times the calculator may have gotten an incomplete result");

  public void incrementPackageCleanupExceptions() {
    packageCleanupExceptionsCount.inc();
  }

  public void incrementIncompleteCalculations() {
    calculationMayBeIncompleteCount.inc();
  }

  public double getPackageCleanupExceptionsCount() {
    return packageCleanupExceptionsCount.get();
  }
}
