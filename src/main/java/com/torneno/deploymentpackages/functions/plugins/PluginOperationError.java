/*
 * Outcome codes whose names the package plugin reactions return.
 */
package com.torneno.deploymentpackages.functions.plugins;

public enum PluginOperationError {
    NONE,
    PRIVILEGE,
    NOT_EXIST,
    UNKNOWN
}
