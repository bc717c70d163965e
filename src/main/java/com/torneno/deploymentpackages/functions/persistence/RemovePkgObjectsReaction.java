package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.portable.Value;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reaction that removes objects from a package and clears a recommended ICF status when it is no longer needed.
 */
public class RemovePkgObjectsReaction extends AbstractAddRemovePackageObjectsReaction {

    /**
     * Logger for failed removals, which are reported with the user UUID and package UUID.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RemovePkgObjectsReaction.class);

    public RemovePkgObjectsReaction(PackageService packageService, SecurityContextProvider securityContextProvider, IcfRequirementChecker icfRequirementChecker) {
        super(packageService, securityContextProvider, icfRequirementChecker);
    }

    @Override
    public String getKey() {
        return "dpkg_persistence_removePkgObjects";
    }

    @Override
    protected Value activatePackage(final List<PackageObject> objectsList, final String pkgUuid, final boolean skipIcfStatusUpdate) {
        try {
            List<PackageObject> updatePackageObjects = packageService.removePackageObjects(pkgUuid, objectsList);
            try (CloseableSpan closeableSpan = TracingHelper.createCloseableSpanIfParent("SetIcfStatus_dpkg_persistence_removePkgObjects")) {
                TracingHelper.setTag(AllowedStringTags.packageUuid, pkgUuid);
                TracingHelper.setTag("numObjects", objectsList.size());

                // The package is re-read after removal so the ICF check uses its current status.
                Package pkg = packageService.getByUuid(pkgUuid);

                // If we are removing an object and recommend ICF status (either because the package has only ICFable
                // objects or we modified the status) check if we still need ICF. If not we need to update ICF status to NOT_PRESENT.
                if (PackageIcfStatus.IS_RECOMMENDED == pkg.getIcfStatus() && !icfRequirementChecker.isIcfRequiredForObjects(updatePackageObjects)) {
                    packageService.update(pkgUuid, p -> p.setIcfStatus(PackageIcfStatus.NOT_PRESENT));
                }
            }
            return Value.TRUE;
        } catch (PackageDoesNotExistException e) {
            // A missing package is logged and reported as FALSE instead of being thrown to the
            // caller.
            LOG.warn("{} attempted to run {} on package {} and the package does not exist.", getUserUuid(), getKey(), pkgUuid);
            return Value.FALSE;
        } catch (PrivilegeException e) {
            LOG.warn("{} attempted to run {} on package {} for non-editable application", getUserUuid(), getKey(), pkgUuid);
            return Value.FALSE;
        }
    }
}
