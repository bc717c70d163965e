/*
 * Reads package-cleanup monitoring thresholds from the "conf.monitoring" configuration and falls
 * back to built-in defaults: a queue size of 100 and a processing time of 3 seconds.
 */
package com.torneno.deploymentpackages.kafka.monitoring;

import com.torneno.common.config.AbstractConfiguration;
import com.atlassian.core.util.DateUtils;

import java.util.concurrent.TimeUnit;

public class PackageCleanupConfiguration extends AbstractConfiguration {

  /**
   * Stored in milliseconds, so 3 seconds becomes 3000.
   */
  private static final long DEFAULT_PACKAGE_CLEANUP_CURRENT_PROCESSING_TIME_HIGH_WATER_MARK_MS =
      TimeUnit.SECONDS.toMillis(3);

  private static final int DEFAULT_PACKAGE_CLEANUP_COUNT_HIGH_WATER_MARK =
      100;

  public PackageCleanupConfiguration() {
    super("conf.monitoring", true);
  }

  public long getHighWaterMarkQueueSize() {
    // The positive int that is read is widened to long on return.
    return getPositiveInt("packageCleanup.highWaterMark.COUNT",
        DEFAULT_PACKAGE_CLEANUP_COUNT_HIGH_WATER_MARK);
  }

  public double getHighWaterMarkTimeSec() {
    return getDuration("packageCleanup.highWaterMark.CURRENT_PROCESSING_TIME_PERIOD",
        DateUtils.Duration.SECOND,
        DEFAULT_PACKAGE_CLEANUP_CURRENT_PROCESSING_TIME_HIGH_WATER_MARK_MS);
  }
}
