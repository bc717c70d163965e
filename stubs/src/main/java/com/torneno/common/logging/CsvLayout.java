/*
 * Stand-in for the platform's CSV log layout: after the header, each event is a line of its
 * timestamp then the values of its message (a collection, else the message text).
 */
package com.torneno.common.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

public class CsvLayout extends CsvHeaderLayout {
    public CsvLayout(List<String> columnNames, TimestampFormat timestampFormat) {
        super(columnNames, timestampFormat);
    }

    @Override
    public String format(LoggingEvent event) {
        List<Object> row = new ArrayList<>();
        row.add(timestampFormat.format(event.getTimeStamp()));
        if (event.getMessage() instanceof Collection<?> values) {
            row.addAll(values);
        } else {
            row.add(event.getRenderedMessage());
        }
        return toCsvRow(row);
    }
}
