/*
 * Returns summary dictionaries for the packages named by a list of UUIDs, leaving out any the
 * caller may not view. The permission check yields the viewable packages, whose ids drive three
 * separate count queries for database scripts, plugins and objects. Each package and its counts
 * become one dictionary, keyed by UUID, and the result is then rebuilt in the order of the
 * requested UUIDs. Null or empty input, and requests where nothing is viewable, return an empty
 * list without running the count queries.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.DateTimeUtils;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.security.PackageAccess;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GetPackagesWithMetadataByUuidsFunction extends Function

{
    private final PackageService packageService;

    private final PackageAccess packageAccess;

    private final SafeTracer tracer;

    private final ExtendedUserService extendedUserService;

    /**
     * Combined with Domain.SYS to form FN_ID.
     */
    public static final String FN_NAME = "dpkg_persistence_getPkgsWithMetadataByPkgUuids";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * The single keyword's count is used as both bounds of the argument check.
     */
    private static final String[] KEYWORDS = new String[] { "pkgUuids" };
    /**
     * Empty list returned on every early exit, so callers receive an empty list instead of null.
     */
    private final Value<ImmutableDictionary[]> NO_RESULTS = Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[]{});

    public GetPackagesWithMetadataByUuidsFunction(PackageService packageService, PackageAccess packageAccess, SafeTracer tracer, ExtendedUserService extendedUserService) {
        this.packageService = packageService;
        this.packageAccess = packageAccess;
        this.tracer = tracer;
        this.extendedUserService = extendedUserService;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath p, Value[] parameters, AppianScriptContext appianScriptContext) {
        // The span is closed by try-with-resources whether the lookup returns or throws.
        try (CloseableSpan cs = tracer.createDebugCloseableSpanIfParent("getPackageMetadata")) {
            return getPackagesWithMetadata(parameters);
        }
    }

    public Value getPackagesWithMetadata(Value[] parameters) {
        // Passing the keyword count as both minimum and maximum requires exactly one argument.
        check(parameters, KEYWORDS.length, KEYWORDS.length);
        // The argument must hold a String array; any other value type fails this cast with a
        // ClassCastException.
        String[] pkgUuids = (String[]) parameters[0].getValue();
        if(pkgUuids == null || pkgUuids.length == 0) {
            return NO_RESULTS;
        }

        // The set removes duplicate UUIDs before the permission check, but the original array is
        // kept for ordering the output.
        Set<String> pkgUuidsAsSet = Arrays.stream(pkgUuids).collect(Collectors.toSet());

        // Get only packages for which the requester has view permissions
        Set<Package> viewablePackages = packageAccess.batchCanView(pkgUuidsAsSet, packageService);
        // Returning here skips all three count queries when none of the requested packages is
        // viewable.
        if(viewablePackages.isEmpty()) {
            return NO_RESULTS;
        }
        Set<Long> pkgIds = viewablePackages.stream().map(Package::getId).collect(Collectors.toSet());

        // Run the metadata query for these packages
        Map<Long, Long> idToDbScriptCount;
        // Each count query runs in its own span, and each map is keyed by package id; a package
        // missing from a map is later read as a count of zero.
        try (CloseableSpan cs = tracer.createDebugCloseableSpan("getDbScriptCounts")) {
            idToDbScriptCount = packageService.getDbScriptCountsForPackages(pkgIds);
        }
        Map<Long, Long> idToPluginCount;
        try (CloseableSpan cs = tracer.createDebugCloseableSpan("getPluginCounts")) {
            idToPluginCount = packageService.getPackagePluginCountsForPackages(pkgIds);
        }
        Map<Long, Long> idToObjectCount;
        try (CloseableSpan cs = tracer.createDebugCloseableSpan("getObjectCounts")) {
            idToObjectCount = packageService.getPackageObjectCountsForPackages(pkgIds);
        }

        // Map packages to dictionary and map the entities UUID to that dictionary
        Map<String, ImmutableDictionary> uuidToPackageMap = viewablePackages.stream().collect(Collectors.toMap(Package::getUuid, pkg -> getDictionaryForPackage(idToDbScriptCount, idToPluginCount, idToObjectCount, pkg)));

        // Return the dictionaries, in the order of the requested uuids
         ImmutableDictionary[] returnDictionaries = Arrays.stream(pkgUuids)
                 .filter(uuidToPackageMap::containsKey)
                 .map(uuidToPackageMap::get)
                 .toArray(ImmutableDictionary[]::new);

        // The output follows pkgUuids, not the set: requesting [A, B, A] where B is not viewable
        // gives [dictA, dictA], and UUIDs with no viewable package are dropped.
        return Type.LIST_OF_MAP.valueOf(returnDictionaries);
    }

    /**
     * Builds one result entry, reading counts by the package's id. Counts above zero become
     * Boolean flags: a plugin count of 3 gives includesPlugins true, and a missing entry defaults
     * to 0 and gives false. objectCount keeps the numeric value.
     */
    private ImmutableDictionary getDictionaryForPackage(Map<Long, Long> idToDbScriptCount, Map<Long, Long> idToPluginCount, Map<Long, Long> idToObjectCount, Package pkg) {
        Long currentId = pkg.getId();
        // The display name is looked up separately for each package, one call per entry in the
        // result.
        String[] lastModifiedUser = extendedUserService.getUserDisplayNamesByUuids(new String[]{pkg.getModifiedByUserUuid()});
        return new FluentImmutableDictionary()
                .put("uuid", Type.STRING.valueOf(pkg.getUuid()))
                .put("id", Type.INTEGER.valueOf(currentId.intValue()))
                .put("includesPlugins", Type.BOOLEAN.valueOf(idToPluginCount.getOrDefault(currentId, 0L) > 0L ? 1 : 0))
                .put("includesScripts", Type.BOOLEAN.valueOf(idToDbScriptCount.getOrDefault(currentId, 0L) > 0L ? 1 : 0))
                .put("hasIcfDoc", Type.BOOLEAN.valueOf(pkg.getIcfDocumentId() != null ? 1 : 0))
                .put("objectCount", Type.INTEGER.valueOf(idToObjectCount.getOrDefault(currentId, 0L).intValue()))
                .put("name", Type.STRING.valueOf(pkg.getName()))
                .put("lastModifiedTs", Type.TIMESTAMP.valueOf(DateTimeUtils.toKTimestamp(new Timestamp(pkg.getModifiedTs()))))
                .put("lastModifiedBy", Type.STRING.valueOf(lastModifiedUser[0]))
                .toImmutableDictionary();
    }

    /**
     * Marks the function as IO-bound, matching its database and user-service calls.
     */
    @Override
    public ResourceBoundCategory getResourceBoundCategory()
    {
        return ResourceBoundCategory.IO;
    }
}
