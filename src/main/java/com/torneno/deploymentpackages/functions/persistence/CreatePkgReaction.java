/*
 * Builds a package from a PackageDto argument, creates it and returns the new package's uuid as a
 * string. The creating user's uuid comes from the security context and the other fields from the
 * dto; timestamps are copied only when the dto carries them. A PrivilegeException from creation is
 * logged and turns into an empty-string result, so callers detect failure by an empty uuid rather
 * than by an error.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.type.cdt.value.PackageDto;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreatePkgReaction implements ReactionFunction {
    private static final Logger LOG = LoggerFactory.getLogger(CreatePkgReaction.class);
    private final PackageService packageService;
    private final SecurityContextProvider securityContextProvider;

    public CreatePkgReaction(PackageService packageService, SecurityContextProvider securityContextProvider) {
        this.packageService = packageService;
        this.securityContextProvider = securityContextProvider;
    }

    /**
     * Returns the external reaction key
     *
     * @return external reaction key
     */
    @Override
    public String getKey() {
        return "dpkg_persistence_createPkg";
    }

    /**
     * Creates a Package object from an inputted pkgToCreate (PackageDto), then creates a package.
     *
     * @param args
     * 
     * @return uuid of the created package, or an empty string if it could not be created
     */
    @Override
    public Value activate(Value[] args) {
        Value pkgValue = args[0];
        // Read before the try so the warning for a failed creation can name the caller.
        String userUuid = securityContextProvider.get().getUserUuid();
        PackageDto pkgDto = new PackageDto(pkgValue);
        String pkgUuid = "";
        try {
            Package pkg = createNewPackage(pkgDto, userUuid);
            pkgUuid = pkg.getUuid();
        } catch (PrivilegeException e) {
            // the user does not have permission to view the application
            LOG.warn("{} attempted to create a package on the non-viewable application {}", userUuid, pkgDto.getAppUuid());
        }
        return Type.STRING.valueOf(pkgUuid);
    }

    private Package createNewPackage(PackageDto pkgDto, String userUuid) throws PrivilegeException {
        // A null includeAppConfig in the dto becomes false, so the builder always gets a plain
        // boolean.
        Package pkg = packageService.packageBuilder()
                .setCreatedByUserUuid(userUuid)
                .setAppUuid(pkgDto.getAppUuid())
                .setName(pkgDto.getName())
                .setProjMgmtUrl(pkgDto.getProjMgmtUrl())
                .setDescription(pkgDto.getDescription())
                .setDataSourceUuid(pkgDto.getDataSourceUuid())
                .setIncludeAppConfig(pkgDto.isIncludeAppConfig() != null && pkgDto.isIncludeAppConfig())
                .setIcfDocumentId(PackageDtoUtils.getIcfDocumentIdAndCheckForIntegerNull(pkgDto))
                .setIcfStatus(getIcfStatusFromDto(pkgDto))
                .build();

        // Timestamps given in the dto replace whatever the builder set, converted to epoch
        // milliseconds with getTime. Null timestamps leave the built values in place.
        Timestamp createdTs = pkgDto.getCreatedTs();
        Timestamp modifiedTs = pkgDto.getLastModifiedTs();
        if (createdTs != null) {
            pkg.setCreatedTs(createdTs.getTime());
        }
        if (modifiedTs != null) {
            pkg.setModifiedTs(modifiedTs.getTime());
        }
        return packageService.create(pkg);
    }

    /**
     * Integer.MIN_VALUE in the dto's status field maps to NOT_PRESENT. Any other value is narrowed
     * to a byte before the lookup, so 2 stays 2 but 300 becomes 44.
     */
    private PackageIcfStatus getIcfStatusFromDto(PackageDto pkgDto) {
        int icfStatusAsInteger = pkgDto.getIcfStatus();
        if (icfStatusAsInteger == Integer.MIN_VALUE) {
            return PackageIcfStatus.NOT_PRESENT;
        }
        return PackageIcfStatus.valueOf((byte) icfStatusAsInteger);
    }


}
