/*
 * Stand-in for the platform's query criteria: a condition on the fields of a candidate row or
 * object.
 */
package com.torneno.common.query;

import java.util.function.Function;

public interface Criteria {
    /** Whether the candidate matches; property gives the storage value of one of its fields by name. */
    boolean matches(Function<String, Object> property);
}
