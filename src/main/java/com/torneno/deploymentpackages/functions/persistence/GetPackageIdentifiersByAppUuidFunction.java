/*
 * Lists the name and UUID of each package in an application as PackageIdentifier records, for
 * callers who may view that application. Without view access the function returns an empty typed
 * list instead of failing. Otherwise one query with no criteria fetches the packages sorted on
 * modification time, and each package is reduced to its name and UUID.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PackageIdentifierConstants;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.security.PackageAccess;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.type.cdt.value.PackageIdentifier;
import com.google.common.collect.Lists;

public class GetPackageIdentifiersByAppUuidFunction extends Function {
    private final PackageAccess packageAccess;
    private final PackageService packageService;

    public static final String FN_NAME = "dpkg_persistence_getPackageIdentifiersByAppUuid";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final String[] KEYWORDS = { "appUuid" };

    public GetPackageIdentifiersByAppUuidFunction(PackageService packageService, PackageAccess packageAccess) {
        this.packageService = packageService;
        this.packageAccess = packageAccess;

        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, KEYWORDS.length, KEYWORDS.length);
        String appUuid = (String) value[0].getValue();

        if (!packageAccess.canViewApp(appUuid)) {
            return createPackageIdentifiersValue(new Record[0]);
        }

        // With its ascending flag false, this orders packages newest-modified first.
        SortInfo sortInfo = new SortInfo("modifiedTs", false);
        // Start index 0 with batch size -1 asks for the matching packages in one page instead of a
        // fixed-size page.
        PagingInfo pagingInfo = new PagingInfo(0, -1, Lists.newArrayList(sortInfo));
        // No criteria are passed, so only appUuid narrows the query here.
        DataSubset<Package, String> packages = packageService.queryPackagesByAppUuid(null, pagingInfo, appUuid);

        Record[] packageIdentifiersRecords = packages.getData().stream()
                .map(pkg -> convertPackageToPackageIdentifier(pkg).toValue_Value())
                .toArray(Record[]::new);

        return createPackageIdentifiersValue(packageIdentifiersRecords);
    }

    /**
     * The denied path and the normal path build the same list type, so callers get a
     * PackageIdentifier list either way, possibly empty.
     */
    private Value createPackageIdentifiersValue(Record[] records) {
        return Type.getType(PackageIdentifierConstants.QNAME).listOf().valueOf(records);
    }

    private PackageIdentifier convertPackageToPackageIdentifier(Package pkg) {
        PackageIdentifier pkgIdentifier = new PackageIdentifier();
        pkgIdentifier.setName(pkg.getName());
        pkgIdentifier.setUuid(pkg.getUuid());
        return pkgIdentifier;
    }

}
