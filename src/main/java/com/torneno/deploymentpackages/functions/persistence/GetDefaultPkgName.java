/*
 * Builds a default name for a new package from the current user's display name. It adds a numeric
 * suffix until the name differs, ignoring case, from every package name the service returns for
 * that prefix within the given application. The user comes from the security context, and the
 * display name is resolved with a one-element lookup.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.security.auth.SecurityContextProvider;

import java.util.Set;
import java.util.stream.Collectors;

public class GetDefaultPkgName extends Function {
    private final PackageService packageService;
    private final SecurityContextProvider securityContext;
    private final ExtendedUserService extendedUserService;

    public static final String FN_NAME = "dpkg_persistence_getDefaultPkgName";
    public static final String TEXT_BUNDLE = GetDefaultPkgName.class.getName();
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final String[] KEYWORDS = { "appUuid" };

    public GetDefaultPkgName(PackageService packageService,
            SecurityContextProvider securityContext,
            ExtendedUserService extendedUserService) {
        this.packageService = packageService;
        this.securityContext = securityContext;
        this.extendedUserService = extendedUserService;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, KEYWORDS.length, KEYWORDS.length);
        String appUuid = (String) Devariant.devariant(value[0]).getValue();

        String[] userUuids = { securityContext.get().getUserUuid() };
        // A single UUID is sent, so the first element of the result is the current user's display
        // name.
        String userDisplayName = extendedUserService.getUserDisplayNamesByUuids(userUuids)[0];

        int count = 0;
        String namePrefixForSearch = getFormattedDefaultName(userDisplayName, count);
        // The unsuffixed name is both the first candidate and the prefix passed to the search, so
        // one query serves every candidate the loop tries.
        String defaultPkgName = namePrefixForSearch;
        Set<String> setOfCaseInsensitiveMatchingPackages = convertPackageNamesToLowerCase(
                packageService.getPackagesByStartOfName(namePrefixForSearch, appUuid));
        // Suffixes start at 1, so the candidate after the bare name is "(1)". Example: for display
        // name A, with existing names "a package" and "A package (1)", the loop tries "A package",
        // then "A package (1)", then returns "A package (2)".
        count = 1;
        // check default name against packages that start with the same prefix
        // Ignore case for comparison
        while (setOfCaseInsensitiveMatchingPackages.contains(defaultPkgName.toLowerCase())) {
            defaultPkgName = getFormattedDefaultName(userDisplayName, count);
            count++;
        }

        return Type.STRING.valueOf(defaultPkgName);
    }

    /**
     * A count of 0 means no suffix; any other count is appended in parentheses.
     */
    private static String getFormattedDefaultName(String userDisplayName, int count) {
        if (count == 0) {
            return String.format("%s package", userDisplayName);
        } else {
            return String.format("%s package (%d)", userDisplayName, count);
        }
    }

    private static Set<String> convertPackageNamesToLowerCase(Set<String> packageNames) {
        return packageNames.stream().map(String::toLowerCase).collect(Collectors.toSet());
    }
}
