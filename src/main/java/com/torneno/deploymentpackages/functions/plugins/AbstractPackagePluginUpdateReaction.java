/*
 * Runs a package plugin update. It reads a map argument holding a package UUID and a list of
 * plugin keys, looks up the package, and builds one PackagePlugin per key bound to that package's
 * id. It then hands the list to the subclass's runUpdate. Every outcome, success or failure, comes
 * back as a package update result from PackageDtoUtils that carries a PluginOperationError name
 * rather than an exception. Failures are logged at debug level with the subclass's getOperation
 * text.
 */
package com.torneno.deploymentpackages.functions.plugins;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.persistence.entities.PackagePlugin;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractPackagePluginUpdateReaction implements ContextDependentReactionFunction {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Joined with getOperation to start each log line, e.g. "Failed to " + "add plugin(s) to"
     * gives "Failed to add plugin(s) to package...".
     */
    private static final String LOG_MESSAGE_PREFIX = "Failed to ";
    final PackageService pkgService;
    final PackageDtoUtils packageDtoUtils;

    protected AbstractPackagePluginUpdateReaction(final PackageService pkgService,
                                                  final PackageDtoUtils packageDtoUtils) {
        this.pkgService = pkgService;
        this.packageDtoUtils = packageDtoUtils;
    }

    @Override
    public Value activate(Value[] args, AppianScriptContext context) {
        // Only the first argument is read, and it must cast to a map holding the "pkgUuid" and
        // "pluginKeys" entries.
        Value<ImmutableDictionary> argMapVal = Type.MAP.cast(args[0], context.getSession());
        ImmutableDictionary argMap = argMapVal.getValue();

        final String pkgUuid = Type.STRING.cast(argMap.getValue("pkgUuid"), context.getSession()).toString();
        final com.torneno.deploymentpackages.persistence.entities.Package pack = pkgService.getByUuid(pkgUuid);
        // An unknown UUID returns a NOT_EXIST result at once, so runUpdate is never called and no
        // plugins are built.
        if (pack == null) {
            LOG.debug("{} package: provided package UUID returns a null package", LOG_MESSAGE_PREFIX + getOperation());
            return packageDtoUtils.getPackageUpdateResult(false, PluginOperationError.NOT_EXIST.toString());
        }
        // The package's database id is stamped on every built PackagePlugin, while runUpdate still
        // receives the UUID.
        final Long id = pack.getId();

        final String[] pluginKeys = Type.LIST_OF_STRING.cast(argMap.getValue("pluginKeys"), context.getSession()).getValue();
        final List<PackagePlugin> plugins = new ArrayList<>();
        // Keys are not deduplicated, so a repeated key yields two PackagePlugin entries. An empty
        // key list yields an empty list that is still passed to runUpdate.
        for (final String pluginKey : pluginKeys) {
            plugins.add(pkgService.packagePluginBuilder().setPluginKey(pluginKey).setPackageId(id).build());
        }

        Value returnValue;
        // The catch clauses go from specific to general, so privilege and missing-package failures
        // map to their own codes and anything else becomes UNKNOWN.
        try {
            runUpdate(pkgUuid, plugins);
            returnValue = packageDtoUtils.getPackageUpdateResult(true, PluginOperationError.NONE.toString());
        } catch (final PrivilegeException e) {
            final String errorMessage = LOG_MESSAGE_PREFIX + getOperation() +
                    " package: user does not have needed privileges to " + getOperation() + " this package";
            LOG.debug(errorMessage, e);
            returnValue = packageDtoUtils.getPackageUpdateResult(false, PluginOperationError.PRIVILEGE.toString());
        } catch (final PackageDoesNotExistException e) {
            final String errorMessage = LOG_MESSAGE_PREFIX + getOperation() + " package: package does not exist";
            LOG.debug(errorMessage, e);
            returnValue = packageDtoUtils.getPackageUpdateResult(false, PluginOperationError.NOT_EXIST.toString());
        } catch (final Exception e) {
            final String errorMessage = LOG_MESSAGE_PREFIX + getOperation() + " package";
            LOG.debug(errorMessage, e);
            returnValue = packageDtoUtils.getPackageUpdateResult(false, PluginOperationError.UNKNOWN.toString());
        }

        return returnValue;
    }

    /**
     * Verb phrase put into log messages, such as "remove plugin(s) from", so it must read before
     * the word "package".
     */
    abstract String getOperation();

    /**
     * Performs the actual change. A thrown PrivilegeException or PackageDoesNotExistException is
     * turned into a PRIVILEGE or NOT_EXIST result by activate.
     */
    abstract void runUpdate(final String pkgUuid, final List<PackagePlugin> plugins) throws PrivilegeException, PackageDoesNotExistException;

}
