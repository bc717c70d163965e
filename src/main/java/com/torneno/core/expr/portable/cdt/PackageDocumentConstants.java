package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.type.cdt.value.CdtValue;

import javax.xml.namespace.QName;

/** The record type of a package's document, registered when this class loads. */
public final class PackageDocumentConstants {
    /**
     * QNAME is registered as a side effect of loading this class, so the record type exists only
     * after QNAME is first read.
     */
    public static final QName QNAME = Type.registerRecordType(new QName(CdtValue.NAMESPACE, "PackageDocument"),
            "id", "name", "extension", "sizeAsFloat", "creator", "createdAt").getQName();

    /**
     * Only holds the constant and is never instantiated.
     */
    private PackageDocumentConstants() {
    }
}
