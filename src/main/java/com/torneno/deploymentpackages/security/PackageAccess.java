package com.torneno.deploymentpackages.security;

import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Package security follows the package's application: a user who may view the application may
 * view its packages, and a user who administers it may edit them.
 */
public class PackageAccess {

    /**
     * An unknown uuid throws rather than returning false; a known package is decided only by the
     * current user's view right on its application.
     */
    public boolean canView(String pkgUuid, PackageService packageService) throws PackageDoesNotExistException {
        Package pkg = packageService.getByUuid(pkgUuid);
        if (pkg == null) {
            throw new PackageDoesNotExistException(pkgUuid);
        }
        return canViewApp(pkg.getAppUuid());
    }

    /** The given packages that the user may edit; unknown uuids are left out. */
    public Set<String> batchCanEdit(Set<String> pkgUuids, String userUuid, PackageService packageService) {
        // The content service is fetched once for the whole batch. The admin check is made for the
        // given userUuid, not for the current user.
        ContentService contentService = contentService();
        return pkgUuids.stream()
                .map(packageService::getByUuid)
                .filter(Objects::nonNull)
                .filter(pkg -> contentService.canAdministerApplication(pkg.getAppUuid(), userUuid))
                .map(Package::getUuid)
                .collect(Collectors.toSet());
    }

    /** The given packages that the current user may view; unknown uuids are left out. */
    public Set<Package> batchCanView(Set<String> pkgUuids, PackageService packageService) {
        // canViewApp fetches a new content service for each package. Duplicate uuids collapse in
        // the result set.
        return pkgUuids.stream()
                .map(packageService::getByUuid)
                .filter(Objects::nonNull)
                .filter(pkg -> canViewApp(pkg.getAppUuid()))
                .collect(Collectors.toSet());
    }

    public boolean canViewApp(String appUuid) {
        // The service runs under the administrator context, so the current user's uuid is passed
        // explicitly.
        return contentService().canViewApplication(appUuid, SecurityContextProvider.current().getUserUuid());
    }

    private ContentService contentService() {
        return ServiceLocator.getContentService(ServiceContextFactory.getAdministratorServiceContext());
    }
}
