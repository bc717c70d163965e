/*
 * Stand-in for the platform's content item: the common fields of folders, documents, applications,
 * constants, connected systems and integrations held by the in-memory content store.
 */
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.Identity;

import java.sql.Timestamp;

public class Content implements Identity, Cloneable {
    public static final int UNIQUE_NONE = 0;

    private Long id;
    private String uuid;
    private String name;
    private String description;
    private Long parent;
    private String creator;
    private Timestamp createdTimestamp;
    private Integer size = 0;
    private Integer securityMask = 0;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Timestamp getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Timestamp createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getSecurity() {
        return securityMask;
    }

    public void setSecurity(Integer securityMask) {
        this.securityMask = securityMask;
    }

    /** Clears the given security bits. */
    public void removeSecurity(int bits) {
        this.securityMask = securityMask & ~bits;
    }

    /** The platform type id of this kind of content (see AppianTypeLong). */
    public Long getObjectTypeId() {
        return null;
    }

    /** A field-by-field copy, for the store's copy operation. */
    @Override
    protected Content clone() {
        try {
            return (Content) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
