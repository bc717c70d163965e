/*
 * Stand-in for the platform's remote design object as exported: uuid, type, id and parameterized properties.
 */
package com.torneno.rdo.client.model;

import com.torneno.core.expr.portable.Type;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class RemoteIxDesignObject implements Serializable {
    private final String uuid;
    private final QName type;
    private final RemoteIxParameterizedProperties parameterizedProperties;
    private Long id;

    public RemoteIxDesignObject(String uuid, Type type, RemoteIxParameterizedProperties parameterizedProperties) {
        this.uuid = uuid;
        this.type = type.getQName();
        this.parameterizedProperties = parameterizedProperties;
    }

    public String getUuid() {
        return uuid;
    }

    public QName getType() {
        return type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public RemoteIxParameterizedProperties getParameterizedProperties() {
        return parameterizedProperties;
    }
}
