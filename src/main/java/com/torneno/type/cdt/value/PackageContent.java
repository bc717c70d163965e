package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.PackageContentConstants;

/** An object of a package: its uuid and the QName of its type. */
public class PackageContent extends CdtValue {
    public PackageContent() {
        super(PackageContentConstants.QNAME);
    }

    /**
     * The type QName is stored as plain text and is never parsed.
     */
    public void setObjectUuid(String objectUuid) { set("objectUuid", Type.STRING, objectUuid); }
    public void setTypeQName(String typeQName) { set("typeQName", Type.STRING, typeQName); }
}
