/*
 * Stand-in for the platform's upload stream of a new document: the bytes written are stored as
 * the document's content when the stream is closed.
 */
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.knowledge.Document;

import java.io.ByteArrayOutputStream;

public class ContentUploadOutputStream extends ByteArrayOutputStream {
    private final Document document;

    ContentUploadOutputStream(Document document) {
        this.document = document;
    }

    public Long getContentId() {
        return document.getId();
    }

    @Override
    public void close() {
        document.setData(toByteArray());
    }
}
