/*
 * Stand-in for the platform's object change messaging configuration: creates the object changed
 * topic (bean dependencyCalculationKafkaTopic, its name) and gives the message codec.
 */
package com.torneno.fullobjectdependency.messaging;

import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopicManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(KafkaInAeSpringConfig.class)
public class DependencyCalculationMessagingSpringConfig {
    public static final String OBJECT_CHANGED_TOPIC = "FOD_OBJECT_CHANGED_TOPIC";

    @Bean
    public String dependencyCalculationKafkaTopic(KafkaTopicManager kafkaTopicManager) {
        kafkaTopicManager.createTopic(OBJECT_CHANGED_TOPIC);
        return OBJECT_CHANGED_TOPIC;
    }

    @Bean
    public DependencyCalculationKafkaMessageHandler dependencyCalculationKafkaMessageHandler() {
        return new DependencyCalculationKafkaMessageHandler();
    }
}
