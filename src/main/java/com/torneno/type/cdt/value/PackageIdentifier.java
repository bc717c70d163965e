/*
 * Builds a record of the PackageIdentifierConstants type that holds a package's name and uuid.
 * Both are stored as strings, and null as the string null value.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.PackageIdentifierConstants;

/** A package's name and uuid. */
public class PackageIdentifier extends CdtValue {
    public PackageIdentifier() {
        super(PackageIdentifierConstants.QNAME);
    }

    public void setName(String name) { set("name", Type.STRING, name); }
    public void setUuid(String uuid) { set("uuid", Type.STRING, uuid); }
}
