/*
 * Stand-in for the platform's monitoring settings (prefix conf.monitoring).
 */
package com.torneno.common.monitoring;

import com.torneno.common.config.AbstractConfiguration;

import java.util.concurrent.TimeUnit;

public class MonitoringConfiguration extends AbstractConfiguration {
    public MonitoringConfiguration() {
        super("conf.monitoring", true);
    }

    /** conf.monitoring.packageMetrics.periodMs, one hour by default. */
    public long getPackageMetricsPeriodMs() {
        return getPositiveInt("packageMetrics.periodMs", (int) TimeUnit.HOURS.toMillis(1));
    }
}
