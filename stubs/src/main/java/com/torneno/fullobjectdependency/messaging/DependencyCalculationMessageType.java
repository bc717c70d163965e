/*
 * Stand-in for the platform's kinds of object change message.
 */
package com.torneno.fullobjectdependency.messaging;

public enum DependencyCalculationMessageType {
    UPDATE,
    DELETE
}
