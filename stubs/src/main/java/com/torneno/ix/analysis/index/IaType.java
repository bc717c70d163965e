/*
 * Stand-in for the platform's kinds of design objects that its index covers, each with its type.
 */
package com.torneno.ix.analysis.index;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public enum IaType {
    CONSTANT(Type.CONTENT_CONSTANT),
    DATA_TYPE(Type.DATATYPE),
    CONNECTED_SYSTEM(Type.CONNECTED_SYSTEM),
    OUTBOUND_INTEGRATION(Type.OUTBOUND_INTEGRATION),
    RULE(Type.RULE),
    INTERFACE(Type.INTERFACE),
    PROCESS_MODEL(Type.PROCESS_MODEL),
    RECORD_TYPE(Type.RECORD_TYPE),
    SITE(Type.SITE),
    DOCUMENT(Type.DOCUMENT),
    FOLDER(Type.FOLDER),
    GROUP(Type.GROUP);

    private final Type<?> type;

    IaType(Type<?> type) {
        this.type = type;
    }

    public Type<?> getType() {
        return type;
    }

    public QName getQname() {
        return type.getQName();
    }
}
