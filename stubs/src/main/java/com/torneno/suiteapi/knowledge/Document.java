/*
 * Stand-in for the platform's document: a file (name, extension, bytes) in a folder. One uploaded
 * by a user is temporary until it is made permanent.
 */
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.content.Content;
import com.torneno.type.AppianTypeLong;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Document extends Content {
    private final String extension;
    private byte[] data;
    private boolean permanent;

    public Document(Long parent, String name, String extension) {
        setParent(parent);
        setName(name);
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    /** The size of the stored content in bytes. */
    public Integer getBytes() {
        return getSize();
    }

    /** Stores the content (null for none) and its size. */
    public void setData(byte[] data) {
        this.data = data;
        setSize(data == null ? 0 : data.length);
    }

    /** Stores a copy of the other document's content. */
    public void copyContentsFrom(Document source) {
        setData(source.data);
    }

    public InputStream getInputStream() throws AppianStorageException {
        if (data == null) {
            throw new AppianStorageException("Document " + getId() + " has no stored content");
        }
        return new ByteArrayInputStream(data);
    }

    public boolean isPermanent() {
        return permanent;
    }

    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    @Override
    public Long getObjectTypeId() {
        return AppianTypeLong.DOCUMENT;
    }
}
