/*
 * Stand-in for the platform's design object reference: an indexed kind and a uuid.
 */
package com.torneno.ix.analysis.index;

public record TypedUuid(IaType type, String uuid) {
}
