/*
 * Holds a package plug-in's key and name in a record of the PackagePluginDtoConstants type. Only
 * the name can be read back, and it is null when unset.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.PackagePluginDtoConstants;

/** A plug-in of a package: its key and name. */
public class PackagePluginDto extends CdtValue {
    public PackagePluginDto() {
        super(PackagePluginDtoConstants.QNAME);
    }

    public void setKey(String key) { set("key", Type.STRING, key); }
    public String getName() { return getString("name"); }
    public void setName(String name) { set("name", Type.STRING, name); }
}
