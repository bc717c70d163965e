/*
 * Records package-cleanup Kafka metrics under the "package_cleanup_kafka" subsystem through a
 * single static instance, since the constructor is private. Each metric is labelled with a topic
 * name, so every call creates or reuses that topic's child series. The two timing methods read a
 * stopwatch in milliseconds, convert the reading to seconds, record it, and return the seconds
 * value to the caller. Queue size and consumer recreations are recorded directly, without any
 * conversion.
 */
package com.torneno.deploymentpackages.kafka.metrics;

import com.appian.kafka.KafkaMetricsCollector;
import com.torneno.common.monitoring.Stopwatch;

import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

public final class PackageCleanupKafkaMetricsCollectorImpl extends PackageCleanupAbstractMetricsCollector implements KafkaMetricsCollector {

  private static final String KAFKA_SUBSYSTEM = "kafka";
  private static final String TOPIC_NAME_LABEL = "topic";
  /**
   * Bucket upper bounds are in seconds. A 7-second observation falls in the 10.0 bucket, and
   * anything over 60 seconds counts only toward the implicit +Inf bucket that the Prometheus
   * client adds.
   */
  private static final double[] PACKAGE_CLEANUP_LATENCY_BUCKETS = new double[]{1.0, 5.0, 10.0, 60.0};

  public final static PackageCleanupKafkaMetricsCollectorImpl PACKAGE_CLEANUP_KAFKA_METRICS_COLLECTOR =
      new PackageCleanupKafkaMetricsCollectorImpl();

  private final Gauge numberOfKafkaConsumerCreations;
  private final Gauge slowDepCalculationHighWatermark;
  private final Gauge queueSizeHighWatermark;
  private final Histogram packageCleanupLatency;

  private PackageCleanupKafkaMetricsCollectorImpl() {
    // Every metric built below shares this subsystem prefix, so metric names combine
    // "package_cleanup_kafka" with the enum's metric name.
    super(KAFKA_SUBSYSTEM);

    numberOfKafkaConsumerCreations =
        buildGauge(
            PackageCleanupMetricName.NUMBER_OF_CONSUMER_RECREATIONS.getMetricName(),
            "number of recreations of kafka consumers that occur when a consumer dies",
            TOPIC_NAME_LABEL);

    slowDepCalculationHighWatermark =
        buildGauge(
            PackageCleanupMetricName.CURRENT_TIME_PROCESSING.getMetricName(),
            "High watermark to alert devs when we are spending a lot of time processing package cleanup (seconds)",
            TOPIC_NAME_LABEL);

    queueSizeHighWatermark =
        buildGauge(
            PackageCleanupMetricName.NUMBER_OF_OBJECTS_IN_QUEUE.getMetricName(),
            "High watermark to alert when there are many package cleanup in kafka",
            TOPIC_NAME_LABEL);

    packageCleanupLatency =
        buildHistogram(
            PackageCleanupMetricName.PACKAGE_CLEANUP_LATENCY.getMetricName(),
            "Latency of processing a dependency calculation (seconds)",
            PACKAGE_CLEANUP_LATENCY_BUCKETS,
            TOPIC_NAME_LABEL);
  }

  @Override
  public void incrementConsumerRecreation(final String topicName) {
    // Only ever incremented here, so the value for a topic is the running count of recreations
    // since the process started.
    numberOfKafkaConsumerCreations.labels(topicName).inc();
  }

  @Override
  public double recordLatency(final Stopwatch stopwatch, final String topicName) {
    final long timeInMilliseconds = stopwatch.measureMillis();
    final double timeInSeconds = millisToSeconds(timeInMilliseconds);
    // A histogram keeps every observation in buckets, unlike the gauge below, which keeps only the
    // latest value.
    packageCleanupLatency.labels(topicName).observe(timeInSeconds);

    return timeInSeconds;
  }

  @Override
  public double recordCurrentTimeSpentProcessing(final Stopwatch stopwatch, final String topicName) {
    final long timeInMilliseconds = stopwatch.measureMillis();
    final double timeInSeconds = millisToSeconds(timeInMilliseconds);
    // A gauge holds only the last value set, so a 4500 ms reading replaces the previous value for
    // this topic with 4.5.
    slowDepCalculationHighWatermark.labels(topicName).set(timeInSeconds);

    return timeInSeconds;
  }

  @Override
  public void recordNumberInQueueMetric(long numberInQueue, final String topicName) {
    // Overwrites rather than accumulates, so the gauge shows the most recently reported queue size
    // for the topic.
    queueSizeHighWatermark.labels(topicName).set(numberInQueue);
  }

  protected double millisToSeconds(final long millis) {
    // Dividing by 1000.0 rather than 1000 makes this floating-point division, so 1500 ms gives
    // 1.5, not 1.
    return millis / 1000.0;
  }
}
