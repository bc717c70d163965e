/*
 * Supplies export drivers that run a full XML zip export for a service context but send every
 * written byte to Guava's null output stream, so nothing is kept.
 */
package com.torneno.deploymentpackages.icf;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.xml.XmlZipExportDriver;
import com.torneno.services.ServiceContext;
import com.google.common.io.ByteStreams;

public class ExportDriverProducer {
    // Export driver that discards everything it writes
    private static class XmlNoOutputExportDriver extends XmlZipExportDriver {
        public XmlNoOutputExportDriver(ServiceContext sc) {
            super(sc, ByteStreams.nullOutputStream());
        }
    }

    public ExportDriver getExportDriver(ServiceContext sc) {
        return new XmlNoOutputExportDriver(sc);
    }
}
