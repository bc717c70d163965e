/*
 * Returns the database scripts attached to one package, identified by its UUID, as a list of
 * PackageDocument records. Access is checked first through PackageAccess. A package that does not
 * exist, or that the caller may not view, yields an empty list rather than an error. Only after
 * that check passes are the scripts loaded by the package's id and converted to documents under
 * the security escalator's admin context.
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
import com.torneno.core.expr.portable.cdt.PackageDocumentConstants;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageDbScript;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.security.PackageAccess;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.type.cdt.value.PackageDocument;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDbScriptsByPackageUuidFunction extends Function {

    private final PackageService packageService;
    private final PackageAccess packageAccess;

    public static final String FN_NAME = "dpkg_persistence_getDbScriptsByPkgUuid";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    /**
     * Names the single pkgUuid parameter; its length is also passed as both bounds of the argument
     * check in eval.
     */
    private static final String[] KEYWORDS = { "pkgUuid" };

    private PackageDtoUtils packageDtoUtils;
    private SecurityEscalator securityEscalator;

    private static final Logger LOG = LoggerFactory.getLogger(GetDbScriptsByPackageUuidFunction.class);

    public GetDbScriptsByPackageUuidFunction(PackageService packageService, PackageDtoUtils packageDtoUtils, SecurityEscalator securityEscalator, PackageAccess packageAccess) {
        this.packageService = packageService;
        this.packageDtoUtils = packageDtoUtils;
        this.securityEscalator = securityEscalator;
        this.packageAccess = packageAccess;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, KEYWORDS.length, KEYWORDS.length);
        String pkgUuid = (String) value[0].getValue();

        boolean canView;

        try {
            canView = packageAccess.canView(pkgUuid, this.packageService);
        } catch (PackageDoesNotExistException e) {
            // A missing package counts as not viewable, so eval falls through to the empty-list
            // return instead of propagating the exception.
            canView = false;
        }

        // The package is looked up whatever the access result was; both canView and a non-null
        // package must hold before any scripts are read.
        Package pkg = packageService.getByUuid(pkgUuid);

        //If user can't view the package return an empty list of scripts
        if (canView && pkg != null) {
            // Scripts are fetched by pkg.getId() rather than by the UUID, so the entity lookup
            // above is needed.
            List<PackageDbScript> packageDbScripts = packageService.getPackageDbScripts(pkg.getId());
            
            // Only the conversion step runs through runAsAdmin, and it is reached only after the
            // view check has succeeded.
            List<PackageDocument> packageDocuments = securityEscalator.runAsAdmin(() ->
                packageDtoUtils.convertDbScriptToPackageDocument(packageDbScripts));

            // Each document is unwrapped to its underlying Record so the array can be wrapped as a
            // typed PackageDocument list.
            Record[] packageDbScriptDocs = packageDocuments.stream()
                    .map(rec -> rec.toValue().getValue())
                    .toArray(Record[]::new);

            return Type.getType(PackageDocumentConstants.QNAME).listOf().valueOf(packageDbScriptDocs);
        }

        return Type.getType(PackageDocumentConstants.QNAME).listOf().valueOf(new Record[0]);
    }
}
