package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.PackageUpdateResultConstants;

/** The outcome of a package update: success, or the kind of failure. */
public class PackageUpdateResult extends CdtValue {
    public PackageUpdateResult() {
        super(PackageUpdateResultConstants.QNAME);
    }

    /**
     * Stored as 1 or 0, like the booleans in PackageDto.
     */
    public void setSuccess(boolean success) { set("success", Type.BOOLEAN, success ? 1 : 0); }
    /**
     * Stays unset unless called. A successful result usually leaves it out.
     */
    public void setFailureType(String failureType) { set("failureType", Type.STRING, failureType); }
}
