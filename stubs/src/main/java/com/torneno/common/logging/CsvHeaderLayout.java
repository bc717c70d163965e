/*
 * Stand-in for the platform's CSV log layout base: writes the column names as the header row of the
 * log file and knows how timestamps are written.
 */
package com.torneno.common.logging;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.log4j.Layout;

public abstract class CsvHeaderLayout extends Layout {
    public enum TimestampFormat {
        /** Milliseconds since the epoch. */
        NUMERIC_TIMESTAMP;

        public String format(long millis) {
            return String.valueOf(millis);
        }
    }

    protected final TimestampFormat timestampFormat;
    private final String header;

    protected CsvHeaderLayout(Collection<String> columnNames, TimestampFormat timestampFormat) {
        this.header = toCsvRow(columnNames);
        this.timestampFormat = timestampFormat;
    }

    @Override
    public String getHeader() {
        return header;
    }

    @Override
    public boolean ignoresThrowable() {
        return true;
    }

    /** No options to activate: all is set by the constructor. */
    @Override
    public void activateOptions() {
    }

    /** The values as one CSV line; null is empty, and a value with a comma, quote or line break is quoted. */
    protected static String toCsvRow(Collection<?> values) {
        return values.stream().map(value -> {
            String text = value == null ? "" : value.toString();
            return text.matches("(?s).*[,\"\r\n].*") ? '"' + text.replace("\"", "\"\"") + '"' : text;
        }).collect(Collectors.joining(",", "", LINE_SEP));
    }
}
