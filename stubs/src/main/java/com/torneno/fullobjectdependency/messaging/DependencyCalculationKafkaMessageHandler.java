/*
 * Stand-in for the platform's message codec: a token as UTF-8 text of tab-separated fields (type,
 * type id, uuid, related uuids) and back.
 */
package com.torneno.fullobjectdependency.messaging;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DependencyCalculationKafkaMessageHandler {
    public byte[] toKafkaMessageValue(DependencyCalculationMessageToken token) {
        String text = String.join("\t", token.getMessageType().name(), String.valueOf(token.getObjectTypeId()),
                token.getObjectUuid(), String.join("\t", token.getRelatedUuids()));
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public DependencyCalculationMessageToken fromKafkaMessageValue(byte[] value) {
        String[] fields = new String(value, StandardCharsets.UTF_8).split("\t");
        return new DependencyCalculationMessageToken(fields[2], Long.parseLong(fields[1]),
                DependencyCalculationMessageType.valueOf(fields[0]), Arrays.asList(fields).subList(3, fields.length));
    }
}
