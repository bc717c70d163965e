/*
 * Stand-in for the platform's object change message: which object (uuid, type id) changed how, with
 * the uuids of related objects.
 */
package com.torneno.fullobjectdependency.messaging;

import java.util.List;

public class DependencyCalculationMessageToken {
    private final String objectUuid;
    private final long objectTypeId;
    private final DependencyCalculationMessageType messageType;
    private final List<String> relatedUuids;

    public DependencyCalculationMessageToken(String objectUuid, long objectTypeId,
            DependencyCalculationMessageType messageType, List<String> relatedUuids) {
        this.objectUuid = objectUuid;
        this.objectTypeId = objectTypeId;
        this.messageType = messageType;
        this.relatedUuids = List.copyOf(relatedUuids);
    }

    public String getObjectUuid() {
        return objectUuid;
    }

    public long getObjectTypeId() {
        return objectTypeId;
    }

    public DependencyCalculationMessageType getMessageType() {
        return messageType;
    }

    public List<String> getRelatedUuids() {
        return relatedUuids;
    }

    @Override
    public String toString() {
        return messageType + " " + objectTypeId + " " + objectUuid + " " + relatedUuids;
    }
}
