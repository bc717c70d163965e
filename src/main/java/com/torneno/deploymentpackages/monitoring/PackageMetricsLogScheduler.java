/*
 * Periodically logs deployment-package statistics as a single info line. The base scheduler runs
 * the task, and this class supplies the task, the enabled check and the period.
 */
package com.torneno.deploymentpackages.monitoring;

import com.torneno.common.monitoring.AbstractLogScheduler;
import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.deploymentpackages.persistence.service.PackageMetricsStats;
import com.torneno.deploymentpackages.persistence.service.PackageService;

import java.util.List;

import org.apache.log4j.Logger;

public class PackageMetricsLogScheduler extends AbstractLogScheduler {

  private static final Logger LOGGER = Logger.getLogger("com.appian.data-metrics.packages-metrics");
  private final PackageService packageService;
  private MonitoringConfiguration config;

  public PackageMetricsLogScheduler(final MonitoringConfiguration config, final PackageService packageService) {
    this.config = config;
    this.packageService = packageService;
  }

  @Override
  protected Runnable getLoggingRunnable() {
    return () -> {
      // Each run queries the package service afresh, turns the stats into the enum-ordered value
      // list, and logs that list.
      final PackageMetricsStats aggregatedData = packageService.getPackageMetricsStats();
      final List<Object> dataToLog = PackageMetrics.getStatsAsList(aggregatedData);
      LOGGER.info(dataToLog);
    };
  }

  @Override
  protected boolean isLoggingEnabled() {
    // Tied to the named logger's level: when that logger does not accept info, this reports
    // logging as disabled.
    return LOGGER.isInfoEnabled();
  }

  @Override
  protected long getLogPeriodMs() {
    // Read from the monitoring configuration on each call rather than cached in this class.
    return config.getPackageMetricsPeriodMs();
  }
}
