/*
 * Stand-in for the platform's export driver: exports the queued design objects, then writes the
 * parameters (ICF) text of those with environment-specific values.
 */
package com.torneno.ix;

import com.torneno.object.AppianObjectService.DesignObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Queue;

public interface ExportDriver {
    /** The objects still to export. */
    Queue<DesignObject> getRemaining();

    void runTransport() throws IOException;

    /** Writes the localized instructions, then one "key=value" line per parameter; closes the stream when asked. */
    void outputParameters(Locale locale, OutputStream out, boolean close) throws IOException;
}
