/*
 * Stand-in for the platform's Kafka topic manager: an in-memory broker that delivers each published
 * message synchronously to one registered consumer per group, in batches, dead-lettering failed ones.
 */
package com.appian.kafka;

import com.torneno.common.monitoring.Stopwatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaTopicManager {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaTopicManager.class);

    private final Set<String> topics = new HashSet<>();
    private final Map<String, Consumer<?>> consumers = new LinkedHashMap<>();
    private final List<List<?>> deadLetters = new ArrayList<>();

    private record Consumer<T>(String topic, Properties properties, LongSupplier queueHighWaterMark,
            DoubleSupplier timeHighWaterMarkSec, KafkaMetricsCollector metrics, KafkaConsumerProcessor<T> processor) {
    }

    public synchronized void createTopic(String topicName) {
        topics.add(topicName);
    }

    /**
     * Registers a consumer of a created topic. Its properties get defaults (max.poll.records = maxBatchSize),
     * then the processor's overrides.
     */
    public synchronized <T> void registerQueueConsumer(String topicName, String consumerId, int maxBatchSize,
            LongSupplier queueHighWaterMark, DoubleSupplier timeHighWaterMarkSec, KafkaMetricsCollector metrics,
            KafkaConsumerProcessor<T> processor, String consumerGroup) {
        checkTopic(topicName);
        Properties properties = new Properties();
        properties.setProperty(ConsumerConfig.CLIENT_ID_CONFIG, consumerId);
        properties.setProperty(ConsumerConfig.GROUP_ID_CONFIG, consumerGroup);
        properties.setProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, String.valueOf(maxBatchSize));
        properties.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        properties.setProperty(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1");
        properties.setProperty(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, "500");
        processor.overrideConsumerProperties(properties);
        consumers.put(consumerId, new Consumer<>(topicName, properties, queueHighWaterMark, timeHighWaterMarkSec,
                metrics, processor));
    }

    /** Delivers the messages now, on this thread. */
    public synchronized void publish(String topicName, Object... messages) {
        checkTopic(topicName);
        Set<String> groups = new HashSet<>();
        for (Consumer<?> consumer : consumers.values()) {
            if (consumer.topic().equals(topicName)
                    && groups.add(consumer.properties().getProperty(ConsumerConfig.GROUP_ID_CONFIG))) {
                deliver(consumer, messages);
            }
        }
    }

    public synchronized Properties getConsumerProperties(String consumerId) {
        return consumers.get(consumerId).properties();
    }

    /** The batches whose processing failed, oldest first. */
    public synchronized List<List<?>> getDeadLetters() {
        return Collections.unmodifiableList(new ArrayList<>(deadLetters));
    }

    private <T> void deliver(Consumer<T> consumer, Object[] messages) {
        KafkaConsumerProcessor<T> processor = consumer.processor();
        Class<T> type = processor.getSupportedMessageType();
        List<T> queue = Arrays.stream(messages).filter(type::isInstance).map(type::cast).toList();
        // Only max.poll.records, as the batch size, and group.id are read from these properties;
        // the commit and fetch settings are stored but change nothing here, whereas a Kafka
        // consumer built from them would apply them.
        int max = Integer.parseInt(consumer.properties().getProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG));
        String topic = consumer.topic();
        for (int from = 0; from < queue.size(); from += max) {
            List<T> batch = queue.subList(from, Math.min(from + max, queue.size()));
            long queued = queue.size() - from;
            consumer.metrics().recordNumberInQueueMetric(queued, topic);
            if (queued > consumer.queueHighWaterMark().getAsLong()) {
                LOG.warn("{} messages queued on topic {}", queued, topic);
            }
            Stopwatch stopwatch = new Stopwatch();
            try {
                processor.processMessages(batch);
                consumer.metrics().recordLatency(stopwatch, topic);
            } catch (RuntimeException e) {
                LOG.warn("Processing {} messages of topic {} failed; dead-lettering them", batch.size(), topic, e);
                processor.onDeadLetteringDataItems(batch);
                deadLetters.add(batch);
                consumer.metrics().incrementConsumerRecreation(topic);
            }
            double seconds = consumer.metrics().recordCurrentTimeSpentProcessing(stopwatch, topic);
            if (seconds > consumer.timeHighWaterMarkSec().getAsDouble()) {
                LOG.warn("Processing {} messages of topic {} took {} s", batch.size(), topic, seconds);
            }
        }
    }

    private void checkTopic(String topicName) {
        if (!topics.contains(topicName)) {
            throw new IllegalArgumentException("Unknown topic " + topicName);
        }
    }
}
