/*
 * Serves a paged, filtered query for the packages of one application, returning a data subset of
 * PackageDto values with creator and modifier resolved to display names. The query argument is
 * converted from its CDT form into criteria and zero-based paging info. These go to the package
 * service if the caller may view the application; otherwise an empty page echoing the requested
 * paging is built. The result is converted to typed values, its start index is shifted back to
 * one-based, and any exception along the way is rethrown as an AppianScriptException.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.ag.ExtendedUserService;
import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.QueryCdtToBeanConverterImpl;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.security.PackageAccess;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.PackageDto;
import com.torneno.type.cdt.Query;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GetPackagesByAppUuidFunction extends Function {

    private final PackageService packageService;
    private final ExtendedUserService extendedUserService;
    private final TypeService typeService;
    private final PackageAccess packageAccess;

    public static final String FN_NAME = "dpkg_persistence_getAllPackagesByAppUuid";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * appUuid comes first and query second; eval reads them by these positions.
     */
    private static final String[] KEYWORDS = { "appUuid", "query" };

    public GetPackagesByAppUuidFunction(PackageService packageService,
            ExtendedUserService extendedUserService,
            TypeService typeService,
            PackageAccess packageAccess) {
        this.packageService = packageService;
        this.extendedUserService = extendedUserService;
        this.typeService = typeService;
        this.packageAccess = packageAccess;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, KEYWORDS.length, KEYWORDS.length);
        String appUuid = (String) value[0].getValue();

        try {
            Value queryValue = value[1];
            TypedValueQuery query = QueryCdtToBeanConverterImpl.getInstance()
                    .convert(new Query(queryValue.toTypedValue(), typeService));
            
            Criteria criteria = query.getCriteria();
            // The service works with zero-based start indexes, and convertDataSubsetToTvDataSubset
            // adds 1 on the way out. This same paging also shapes the empty page for a denied
            // caller, which keeps the requested start, batch size and sort with a total count of 0
            // and no data or identifiers.
            PagingInfo pagingInfo = query.getPagingInfo().toZeroBased();

            // A user who may not view the application gets an empty page.
            DataSubset<Package, String> packages = packageAccess.canViewApp(appUuid)
                    ? packageService.queryPackagesByAppUuid(criteria, pagingInfo, appUuid)
                    : new DataSubsetImpl<>(pagingInfo.getStartIndex(), pagingInfo.getBatchSize(), pagingInfo.getSort(), 0, List.of(), List.of());

            TypedValueDataSubset typedValueDataSubset = convertDataSubsetToTvDataSubset(packages);
            return DataSubsetImpl.toCoreValue(typedValueDataSubset);
        } catch (Exception e) {
            // Any failure, whether a malformed query, the access check, the service call or the
            // user lookup, reaches the caller as an AppianScriptException wrapping the cause.
            throw new AppianScriptException(e);
        }
    }

    private TypedValueDataSubset convertDataSubsetToTvDataSubset(DataSubset<Package, String> packages) {
        // Display names are resolved once for the whole page before mapping, so each package
        // conversion is a map lookup rather than a service call.
        Map<String, String> userDisplayNameMapping = getUserUuidToNameMapping(packages.getData());

        List<TypedValue> packageDtoTvs = packages.getData().stream()
                .map(pkg -> convertPackageToPackageDtoTv(pkg, userDisplayNameMapping))
                .collect(Collectors.toList());

        List<TypedValue> typedIdentifiers = packages.getIdentifiers().stream()
                .map(identifier -> new TypedValue(AppianTypeLong.STRING, identifier))
                .collect(Collectors.toList());
        
        int totalSize = packages.getTotalCount();
        // Converts back to one-based: a request starting at 1 becomes 0 for the service and 1
        // again here.
        int startIndex = packages.getStartIndex() + 1;
        int batchSize = packages.getBatchSize();
        List<SortInfo> sort = packages.getSort();

        return new TypedValueDataSubset(startIndex, batchSize, sort, totalSize, packageDtoTvs, typedIdentifiers);
    }

    @VisibleForTesting
    public Map<String, String> getUserUuidToNameMapping(Iterable<Package> packages) {
        // A linked set drops repeated UUIDs while keeping insertion order, which the index-based
        // pairing below depends on. Example: package P modified by u2 and created by u1, plus
        // package Q modified and created by u1, give the array [u2, u1] and one lookup of two
        // UUIDs.
        Set<String> userUuids = Sets.newLinkedHashSet();
        for (Package pkg : packages) {
            userUuids.add(pkg.getModifiedByUserUuid());
            userUuids.add(pkg.getCreatedByUserUuid());
        }
        String[] userUuidsArray = userUuids.toArray(new String[0]);
        String[] displayNames = extendedUserService.getUserDisplayNamesByUuids(userUuidsArray);

        Map<String, String> userDisplayNameMapping = Maps.newHashMap();
        // UUIDs are paired with names by position, so this relies on the service returning one
        // display name per UUID in the same order; an empty page gives an empty map.
        for (int i = 0; i < userUuidsArray.length; i++) {
            userDisplayNameMapping.put(userUuidsArray[i], displayNames[i]);
        }
        return userDisplayNameMapping;
    }

    private TypedValue convertPackageToPackageDtoTv(Package pkg, Map<String, String> userDisplayNameMapping) {
        PackageDto pkgDto = new PackageDto(typeService);
        pkgDto.setId(pkg.getId());
        pkgDto.setName(pkg.getName());
        pkgDto.setUuid(pkg.getUuid());
        pkgDto.setAppUuid(pkg.getAppUuid());
        pkgDto.setDescription(pkg.getDescription());
        pkgDto.setProjMgmtUrl(pkg.getProjMgmtUrl());
        pkgDto.setCreatedBy(userDisplayNameMapping.get(pkg.getCreatedByUserUuid()));
        // The stored timestamps go to the java.sql.Timestamp constructor, which reads them as
        // milliseconds since the epoch.
        pkgDto.setCreatedTs(new Timestamp(pkg.getCreatedTs()));
        pkgDto.setLastModifiedBy(userDisplayNameMapping.get(pkg.getModifiedByUserUuid()));
        pkgDto.setLastModifiedTs(new Timestamp(pkg.getModifiedTs()));
        pkgDto.setDataSourceUuid(pkg.getDataSourceUuid());
        pkgDto.setVersion(pkg.getVersion());

        return pkgDto.toTypedValue();
    }
}
