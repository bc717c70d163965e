/*
 * Looks up one package by UUID and returns it as a PackageDto value, or a typed null PackageDto
 * when the package is missing or the caller cannot view it. A PackageDoesNotExistException from
 * the view check counts as "cannot view." Callers therefore cannot tell a missing package from one
 * they cannot see.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.security.PackageAccess;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.type.cdt.value.PackageDto;

public class GetPkgByUuid extends Function

{
    private final PackageService packageService;
    private final PackageDtoUtils packageDtoUtils;
    private final PackageAccess packageAccess;

    public static final String FN_NAME = "dpkg_persistence_getPkgByUuid";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final String[] KEYWORDS = new String[] { "pkgUuid" };

    public GetPkgByUuid(PackageDtoUtils packageDtoUtils, PackageService packageService, PackageAccess packageAccess) {
        this.packageService = packageService;
        this.packageDtoUtils = packageDtoUtils;
        this.packageAccess = packageAccess;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath p, Value[] parameters, AppianScriptContext appianScriptContext) {
       // Exactly one argument is required.
       check(parameters, KEYWORDS.length, KEYWORDS.length);
       // Devariant unwraps a variant-wrapped argument before the cast to String.
       String pkgUuid = (String) Devariant.devariant(parameters[0]).getValue();

       boolean canViewPackage;
       try {
           canViewPackage = packageAccess.canView(pkgUuid, packageService);
       } catch (PackageDoesNotExistException e) {
           canViewPackage = false;
       }

       Package pkg = packageService.getByUuid(pkgUuid);
       // The package is fetched even when the view check failed, but in that case it is discarded
       // and the typed null is returned.
       return pkg == null || !canViewPackage ? new PackageDto().type().nullValue() : packageDtoUtils.convertPackageToPackageDto(pkg).toValue();
    }

}
