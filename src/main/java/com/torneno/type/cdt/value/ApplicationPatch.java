/*
 * Builds a record of the ApplicationPatch type that pairs an application uuid with one package
 * record and the list of that package's contents. The type is registered once, when the class
 * loads.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.PackageContentConstants;

import java.util.List;

import javax.xml.namespace.QName;

/** A package with its objects, as a patch of its application. */
public class ApplicationPatch extends CdtValue {
    /**
     * Registration runs in the static initialiser, so the type and its three field names exist
     * before the constructor looks up QNAME.
     */
    public static final QName QNAME = Type.registerRecordType(new QName(NAMESPACE, "ApplicationPatch"),
            "appUuid", "package", "patchContents").getQName();

    public ApplicationPatch() {
        super(QNAME);
    }

    public void setAppUuid(String appUuid) { set("appUuid", Type.STRING, appUuid); }
    public void set_package(PackageDto pkg) { set("package", pkg.type(), pkg.toValue_Value()); }

    /**
     * Each content is reduced to its bare record, and the array is stored as a list of the
     * package-content type. An empty list gives an empty list value, not a null field.
     */
    public void setPatchContents(List<PackageContent> patchContents) {
        set("patchContents", Type.getType(PackageContentConstants.QNAME).listOf(),
                patchContents.stream().map(CdtValue::toValue_Value).toArray(Record[]::new));
    }
}
