/*
 * Stand-in for the platform's export answer of a remote design object server: the zip stream.
 */
package com.torneno.codegen.http.client;

import java.io.IOException;
import java.io.InputStream;

public class ExportResponse implements RdoZipContent {
    private final InputStream content;

    public ExportResponse(InputStream content) {
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }

    @Override
    public void close() throws IOException {
        content.close();
    }
}
