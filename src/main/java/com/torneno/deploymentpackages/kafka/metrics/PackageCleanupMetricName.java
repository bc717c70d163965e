package com.torneno.deploymentpackages.kafka.metrics;

/**
 * An enum to hold the prometheus metric names related to package cleanup.
 * These names must abide by the prometheus metric naming guidelines located here:
 * https://prometheus.io/docs/practices/naming/
 */
public enum PackageCleanupMetricName {
  /**
   * Kept at 0 when things are healthy, but increments every time a consumer dies or is recreated
   */
  NUMBER_OF_CONSUMER_RECREATIONS("consumer_recreations_total"),

  /**
   * Current high watermark of number of seconds that the most recent event took to complete
   */
  CURRENT_TIME_PROCESSING("current_time_processing_seconds"),

  /**
   * Number of package cleanup waiting to be processed
   */
  NUMBER_OF_OBJECTS_IN_QUEUE("queued_dependency_calculation_total"),

  /**
   * The latency of processing a package cleanup that can be pushed to prometheus
   */
  PACKAGE_CLEANUP_LATENCY("latency_seconds");

  /**
   * Each name is appended after the collector's subsystem prefix, so these hold only the suffix.
   */
  private final String metricName;

  PackageCleanupMetricName(final String name) {
    this.metricName = name;
  }

  /**
   * Returned names must keep to Prometheus naming rules, since they become part of the exported
   * metric name.
   */
  public String getMetricName() {
    return metricName;
  }
}
