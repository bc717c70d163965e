/*
 * Stand-in for the platform's list of text tags that spans may carry.
 */
package com.torneno.tracing.allow;

public enum AllowedStringTags {
    packageUuid
}
