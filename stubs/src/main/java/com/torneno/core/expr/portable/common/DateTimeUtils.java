/*
 * Stand-in for the platform's date and time helpers.
 */
package com.torneno.core.expr.portable.common;

import java.sql.Timestamp;

public final class DateTimeUtils {
    private DateTimeUtils() {
    }

    public static Timestamp toKTimestamp(Timestamp timestamp) {
        return timestamp == null ? null : new Timestamp(timestamp.getTime());
    }
}
