package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

/**
 * A package record for the service layer, given as a typed value. Its type comes from the type
 * registry, so the type service is not consulted.
 */
public class PackageDto extends com.torneno.type.cdt.value.PackageDto {
    /**
     * The argument is ignored. The type always comes from the registered QNAME.
     */
    public PackageDto(TypeService typeService) {
    }

    /**
     * Builds from the fields set at this moment, so later setter calls need a fresh call.
     */
    public TypedValue toTypedValue() {
        return toValue().toTypedValue();
    }
}
