/*
 * Reports whether a package with the given name exists within the given application UUID. It
 * returns Value.TRUE when PackageService.getByName finds a match and Value.FALSE when it returns
 * null. No view check is made.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.persistence.service.PackageService;

public class PackageExistsByName extends Function

{
    private final PackageService packageService;

    public static final String FN_NAME = "dpkg_persistence_packageExistsByName";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final String[] KEYWORDS = new String[] { "pkgName", "appUuid" };

    public PackageExistsByName(PackageService packageService) {
        this.packageService = packageService;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath p, Value[] parameters, AppianScriptContext appianScriptContext) {
        // Both keywords are required, so exactly two arguments must be passed.
        check(parameters, KEYWORDS.length, KEYWORDS.length);
        String pkgName = (String) Devariant.devariant(parameters[0]).getValue();
        String appUuid = (String) Devariant.devariant(parameters[1]).getValue();
        return packageService.getByName(pkgName, appUuid) == null? Value.FALSE:Value.TRUE;
    }
}
