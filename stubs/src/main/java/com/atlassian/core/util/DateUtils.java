/*
 * Stand-in for the platform's date utilities: the time units that settings are read in.
 */
package com.atlassian.core.util;

public final class DateUtils {
    private DateUtils() {}

    public enum Duration {
        SECOND(1000);

        private final long milliseconds;

        Duration(long milliseconds) {
            this.milliseconds = milliseconds;
        }

        public long getMilliseconds() {
            return milliseconds;
        }
    }
}
