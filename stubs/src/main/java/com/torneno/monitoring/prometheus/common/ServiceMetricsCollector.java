/*
 * Stand-in for the platform's Prometheus metrics base: builds collectors named "<subsystem>_<name>"
 * in the default registry; a name already built in this JVM gives the collector built first.
 */
package com.torneno.monitoring.prometheus.common;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public abstract class ServiceMetricsCollector {
    private static final Map<String, Collector> REGISTERED = new ConcurrentHashMap<>();
    private final String subsystem;

    protected ServiceMetricsCollector(String subsystem) {
        this.subsystem = subsystem;
    }

    protected Counter buildCounterOld(String name, String help) {
        return register(name, fullName -> Counter.build(fullName, help).create());
    }

    protected Gauge buildGauge(String name, String help, String... labelNames) {
        return register(name, fullName -> Gauge.build(fullName, help).labelNames(labelNames).create());
    }

    protected Histogram buildHistogram(String name, String help, double[] buckets, String... labelNames) {
        return register(name, fullName -> Histogram.build(fullName, help).buckets(buckets).labelNames(labelNames).create());
    }

    @SuppressWarnings("unchecked")
    private <C extends Collector> C register(String name, Function<String, C> create) {
        return (C) REGISTERED.computeIfAbsent(subsystem + "_" + name, fullName -> create.apply(fullName).register());
    }
}
