/*
 * Stand-in for the platform's Kafka configuration: gives the in-memory topic manager.
 */
package com.appian.kafka;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KafkaInAeSpringConfig {
    @Bean
    public KafkaTopicManager kafkaTopicManager() {
        return new KafkaTopicManager();
    }
}
