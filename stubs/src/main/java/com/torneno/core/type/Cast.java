/*
 * Stand-in for the platform's casts to timestamp storage.
 */
package com.torneno.core.type;

import java.sql.Timestamp;

public final class Cast {
    private Cast() {
    }

    public static Timestamp toKTimestamp(Long epochMillis) {
        return epochMillis == null ? null : new Timestamp(epochMillis);
    }
}
