package com.torneno.deploymentpackages.persistence.service;

import io.prometheus.client.Histogram;

/**
 * Prometheus metrics of the package services, registered once in the default registry when the
 * class loads.
 */
public final class PackagePrometheusMetricsImpl {
  /**
   * register() adds the histogram to the default registry under this name; the static initializer
   * runs once per class loader.
   */
  public static final Histogram queryPluginInfoDurationInSecondsHistogram = Histogram.build()
      .name("deployment_packages_query_plugin_info_duration_seconds")
      .help("Time to look up the plug-in information of a package's plug-ins")
      .register();

  private PackagePrometheusMetricsImpl() {
  }
}
