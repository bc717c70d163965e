/*
 * Returns, as a string, the UUID of the package in the given application that the service reports
 * as last modified for the current user.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.persistence.service.PackageService;

public class GetLastModifiedPkgUuidForUser extends Function {
    private final PackageService packageService;

    public static final String FN_NAME = "dpkg_persistence_getLastModifiedPkgUuidForUser";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final String[] KEYWORDS = { "appUuid" };

    public GetLastModifiedPkgUuidForUser(PackageService packageService) {
        this.packageService = packageService;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, KEYWORDS.length, KEYWORDS.length);
        String appUuid = (String) Devariant.devariant(value[0]).getValue();

        // The service result is wrapped as a STRING value as returned; this function makes no
        // access check of its own.
        String pkgUuid = packageService.getLastModifiedForCurrentUser(appUuid);
        return Type.STRING.valueOf(pkgUuid);
    }
}
