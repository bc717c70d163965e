/*
 * Stand-in for the platform's Kafka consumer metrics contract, fed by KafkaTopicManager.
 */
package com.appian.kafka;

import com.torneno.common.monitoring.Stopwatch;

public interface KafkaMetricsCollector {
    void incrementConsumerRecreation(String topicName);

    /** Returns the recorded seconds. */
    double recordLatency(Stopwatch stopwatch, String topicName);

    /** Returns the recorded seconds. */
    double recordCurrentTimeSpentProcessing(Stopwatch stopwatch, String topicName);

    void recordNumberInQueueMetric(long numberInQueue, String topicName);
}
