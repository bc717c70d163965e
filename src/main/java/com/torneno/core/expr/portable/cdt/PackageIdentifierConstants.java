package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.type.cdt.value.CdtValue;

import javax.xml.namespace.QName;

/** The record type of a package's name and uuid, registered when this class loads. */
public final class PackageIdentifierConstants {
    /**
     * QNAME is registered as a side effect of loading this class, so code that needs the record
     * type must touch QNAME first.
     */
    public static final QName QNAME = Type.registerRecordType(new QName(CdtValue.NAMESPACE, "PackageIdentifier"),
            "name", "uuid").getQName();

    /**
     * Only holds the constant and is never instantiated.
     */
    private PackageIdentifierConstants() {
    }
}
