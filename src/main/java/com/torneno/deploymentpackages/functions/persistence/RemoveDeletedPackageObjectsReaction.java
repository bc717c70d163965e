package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.common.persistence.data.UuidIdConverter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.deploymentpackages.icf.IcfRequirementChecker;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.allow.AllowedStringTags;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reaction that prunes package entries whose underlying objects no longer exist, and clears a
 * recommended ICF status when it is no longer needed.
 */
public class RemoveDeletedPackageObjectsReaction implements ReactionFunction {

    private static final Logger LOG = LoggerFactory.getLogger(RemoveDeletedPackageObjectsReaction.class);

    private final PackageService packageService;
    private final UuidIdConverter uuidIdConverter;
    private final IcfRequirementChecker icfRequirementChecker;
    private final SecurityContextProvider securityContextProvider;

    public RemoveDeletedPackageObjectsReaction(PackageService packageService, UuidIdConverter uuidIdConverter, IcfRequirementChecker icfRequirementChecker, SecurityContextProvider securityContextProvider) {
        this.packageService = packageService;
        this.uuidIdConverter = uuidIdConverter;
        this.icfRequirementChecker = icfRequirementChecker;
        this.securityContextProvider = securityContextProvider;
    }

    @Override
    public String getKey() {
        return "dpkg_persistence_removeDeletedPkgObjects";
    }

    /** Activate method for ReactionFunction to remove any objects within input Package UUID that no longer exist.
     * 1.  Execute a query to get the package object UUIDs and types.
     * 2.  Map object UUIDs to types to be sent to getLongIdFromUuid.
     * 3.  Compare UUIDs from the query to the returned map and grab the UUIDs that aren't in the map or map to -1.  These will be the deleted objects.
     * 4.  If any deleted objects were found, remove them from the package.
     *
     * @param args List of parameters passed into the ReactionFunction:
     * args[0] - pkgUuid
     * @return a Boolean true value on success or false on failure
     */
    @Override
    public Value activate(Value[] args) {
        // toString is applied before the null check, so a null argument value fails here rather
        // than returning FALSE.
        String pkgUuid = args[0].toString();

        if (pkgUuid == null) {
            return Value.FALSE;
        }

        Package pkg = packageService.getByUuid(pkgUuid);

        if(pkg == null) {
            return Value.FALSE;
        }

        List<PackageObject> packageObjects = packageService.getPackageObjects(pkg.getId());
        // toMap throws if the same object UUID appears twice in a package.
        Map<String, Type> uuidToTypeMap = packageObjects.stream().collect(Collectors.toMap(PackageObject::getObjectUuid, obj -> Type.getType(obj.getObjectType())));

        final Map<String, Long> longIdFromUuid = uuidIdConverter.getLongIdFromUuid(uuidToTypeMap);

        // An object counts as deleted when the converter omits its UUID or maps it to -1.
        Set<String> uuidsDeleted = uuidToTypeMap.entrySet().stream().filter(item -> (!longIdFromUuid.containsKey(item.getKey()) || longIdFromUuid.get(item.getKey()) == -1L)).map(Map.Entry::getKey).collect(Collectors.toSet());

        if(uuidsDeleted.isEmpty()) {
            // FALSE here means nothing was removed, not that the call failed.
            return Value.FALSE;
        }

        List<PackageObject> objectsToDelete = packageObjects.stream().filter(obj -> uuidsDeleted.contains(obj.getObjectUuid())).collect(Collectors.toList());

        try {
            List<PackageObject> updatePackageObjects = packageService.removePackageObjects(pkgUuid, objectsToDelete);
            try (CloseableSpan closeableSpan = TracingHelper.createCloseableSpanIfParent("SetIcfStatus_dpkg_persistence_removeDeletedPkgObjects")) {
                TracingHelper.setTag(AllowedStringTags.packageUuid, pkgUuid);
                TracingHelper.setTag("numObjects", objectsToDelete.size());

                // If we are removing an object and recommend ICF status (either because the package has only ICFable
                // objects or we modified the status) check if we still need ICF. If not we need to update ICF status to NOT_PRESENT.
                if (PackageIcfStatus.IS_RECOMMENDED == pkg.getIcfStatus() && !icfRequirementChecker.isIcfRequiredForObjects(updatePackageObjects)) {
                    packageService.update(pkgUuid, p -> p.setIcfStatus(PackageIcfStatus.NOT_PRESENT));
                }
            }
            return Value.TRUE;
        } catch (PackageDoesNotExistException e) {
            // The package may have been deleted since it was read above; this is treated as a
            // plain failure.
            return Value.FALSE;
        } catch (PrivilegeException e) {
            LOG.warn("{} attempted to run {} on package {} for non-editable application", getUserUuid(), getKey(), pkgUuid);
            return Value.FALSE;
        }
    }

    String getUserUuid() {
        return securityContextProvider.get().getUserUuid();
    }
}
