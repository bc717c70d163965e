/*
 * Filters a list of package identifier records down to those the current user may edit, keeping
 * the records in their original order. The UUIDs are gathered into a set and checked in one
 * batchCanEdit call. Each input record is then kept only if its UUID came back in the returned
 * set.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PackageIdentifierConstants;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.security.PackageAccess;
import com.torneno.security.auth.SecurityContextProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class GetEditablePackages extends Function {

    public static final String FN_NAME = "dpkg_persistence_getEditablePackages";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final String[] KEYWORDS = { "pkgUuids" };

    private final PackageService packageService;
    private final SecurityContextProvider securityContextProvider;
    private final PackageAccess packageAccess;

    public GetEditablePackages(PackageService packageService, SecurityContextProvider securityContextProvider, PackageAccess packageAccess) {
        this.packageService = packageService;
        this.securityContextProvider = securityContextProvider;
        this.packageAccess = packageAccess;

        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, KEYWORDS.length, KEYWORDS.length);
        Record[] recordValue = (Record[]) Devariant.devariant(value[0]).getValue();

        // The set removes duplicate UUIDs before the batch check; duplicate records in the input
        // are still each kept below if their UUID passes.
        Set<String> unvalidatedUuids = Arrays.stream(recordValue)
                .map(record -> record.getValue("uuid").toString())
                .collect(Collectors.toSet());

        // The user is taken from the security context, so the result depends on who evaluates the
        // function, not on any argument.
        String userUuid = securityContextProvider.get().getUserUuid();
        
        Set<String> validatedPackageUuids = packageAccess.batchCanEdit(unvalidatedUuids, userUuid, packageService);

        // Iterating the original array rather than the validated set keeps the input order and the
        // full records, not just their UUIDs.
        List<Record> validPackages = Arrays.stream(recordValue)
                .filter(record -> validatedPackageUuids.contains(record.getValue("uuid").toString()))
                .collect(Collectors.toList());

        return Type.getType(PackageIdentifierConstants.QNAME).listOf().valueOf(validPackages.toArray());
    }
}
