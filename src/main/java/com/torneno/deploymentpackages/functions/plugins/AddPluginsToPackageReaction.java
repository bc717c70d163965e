/*
 * Adds the given plugins to a package. The UUID lookup, argument parsing and error mapping are
 * inherited, and this class supplies only the key, the log wording and the service call.
 */
package com.torneno.deploymentpackages.functions.plugins;

import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.persistence.entities.PackagePlugin;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.List;

public class AddPluginsToPackageReaction extends AbstractPackagePluginUpdateReaction {

    public AddPluginsToPackageReaction(final PackageService pkgService,
                                       final PackageDtoUtils packageDtoUtils) {
        super(pkgService, packageDtoUtils);
    }

    @Override
    public String getKey() {
        // Key under which this reaction is looked up.
        return "dpkg_plugins_addPluginsToPackage";
    }

    @Override
    public String getOperation() {
        // Produces log text such as "Failed to add plugin(s) to package".
        return "add plugin(s) to";
    }

    @Override
    public void runUpdate(final String pkgUuid, final List<PackagePlugin> plugins) throws PackageDoesNotExistException, PrivilegeException {
        // The inherited activate catches the checked exceptions thrown here.
        pkgService.addPackagePlugins(pkgUuid, plugins);
    }

}
