/*
 * Stand-in for the platform's Kafka consumer contract: what KafkaTopicManager calls on a registered
 * consumer.
 */
package com.appian.kafka;

import java.util.List;
import java.util.Properties;

public interface KafkaConsumerProcessor<T> {
    /** Handles one batch; returns the number of messages processed. */
    int processMessages(List<T> messages);

    /** Told of a batch that failed and is committed anyway. */
    void onDeadLetteringDataItems(List<T> messages);

    /** Only published messages of this type are delivered. */
    Class<T> getSupportedMessageType();

    /** Changes the consumer properties built by KafkaTopicManager. */
    void overrideConsumerProperties(Properties consumerProperties);
}
