/*
 * Converts a package's objects into a list of package-content records. The transformData override
 * maps each PackageObject through PackageDtoUtils and collects the resulting records into a list
 * typed by PackageContentConstants.QNAME. The nullValue override returns an empty list of that
 * same type instead of null. Constructor dependencies are handed to AbstractGetPackageContents.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.data.Record;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PackageContentConstants;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.security.PackageAccess;

import java.util.List;

public class GetPkgObjectsByPkgUuid extends AbstractGetPackageContents

{
    public static final String FN_NAME = "dpkg_persistence_getPackageObjectsByPkgUuid";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final String[] KEYWORDS = new String[] { "pkgUuid" };

    public GetPkgObjectsByPkgUuid(PackageDtoUtils packageDtoUtils, PackageService packageService, PackageAccess packageAccess) {
        super(packageDtoUtils, packageService, packageAccess);
        setKeywords(KEYWORDS);
    }

    @Override
    protected Value transformData(Package pkg, List<PackageObject> packageObjects) {
        // Each converted value is unwrapped with getValue so that its record can go into the typed
        // list.
        Record[] packageContentsRecords = packageObjects.stream()
                .map(contents ->
                        packageDtoUtils
                                .convertPackageObjectToPackageContent(contents)
                                .toValue()
                                .getValue()
                )
                .toArray(Record[]::new);
        return Type.getType(PackageContentConstants.QNAME).listOf().valueOf(packageContentsRecords);
    }

    @Override
    protected Value nullValue() {
        // An empty list of the same record type keeps the return type the same as transformData's.
        return Type.getType(PackageContentConstants.QNAME).listOf().valueOf(new Record[] {});
    }
}
