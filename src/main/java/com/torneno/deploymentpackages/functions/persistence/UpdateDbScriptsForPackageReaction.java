/*
 * Reconciles a package's list of database script documents as an expression reaction: it reads the
 * package and two lists of script document ids from the arguments and asks the package service to
 * apply the change. Using the added and deleted id sets the service reports, it then activates and
 * moves or deletes the matching documents as admin. Content failures are only logged and never
 * change the result. Only lookup, privilege and concurrency failures from the service produce a
 * failed result with an error code. When a metric name is passed, non-zero added and removed
 * counts are recorded under suffixed keys.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.persistence.service.PackageDbScriptUpdateResults;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.util.ConcurrentPackageModificationException;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.type.cdt.value.PackageDto;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates the database scripts associated with a Package, given the original and the updated lists of
 * database script document ids. Added scripts are moved into the packages system folder, removed scripts
 * are deleted.
 *
 * Errors
 *   notfound - the given package does not exist or the user lacks the privileges to update it.
 *   concurrency - the package was modified concurrently.
 */
public class UpdateDbScriptsForPackageReaction implements ContextDependentReactionFunction {
    private static final Logger LOG = LoggerFactory.getLogger(UpdateDbScriptsForPackageReaction.class);

    /**
     * These codes go into the failed result built by packageDtoUtils, letting callers tell a
     * missing or forbidden package from a concurrent edit.
     */
    public static final String ERROR_PACKAGE_NOT_FOUND = "notfound";
    public static final String ERROR_CONCURRENT_MODIFICATION = "concurrency";

    private final PackageService packageService;
    private final LegacyServiceProvider legacyServiceProvider;
    private final SecurityEscalator securityEscalator;
    private final PackageDtoUtils packageDtoUtils;

    public UpdateDbScriptsForPackageReaction(PackageService packageService, LegacyServiceProvider legacyServiceProvider, SecurityEscalator securityEscalator, PackageDtoUtils packageDtoUtils) {
        this.packageService = packageService;
        this.legacyServiceProvider = legacyServiceProvider;
        this.securityEscalator = securityEscalator;
        this.packageDtoUtils = packageDtoUtils;
    }

    @Override
    public String getKey() {
        return "dpkg_persistence_updateDbScriptsForPackage";
    }

    @Override
    public Value activate(Value[] args, AppianScriptContext appianScriptContext) {
        // Arguments are positional, and all four must be present: the package, the original ids,
        // the updated ids, and a possibly null metric name.
        PackageDto pkgDto = new PackageDto(args[0]);

        // Integer ids are widened to Long for the service, so [5, 9] becomes [5L, 9L].
        List<Long> originalDbScriptDocIds = Arrays.stream(Type.LIST_OF_INTEGER.cast(args[1], appianScriptContext.getSession()).getValue())
                .map(Integer::longValue)
                .collect(Collectors.toList());

        List<Long> updatedDbScriptDocIds = Arrays.stream(Type.LIST_OF_INTEGER.cast(args[2], appianScriptContext.getSession()).getValue())
                .map(Integer::longValue)
                .collect(Collectors.toList());

        com.torneno.deploymentpackages.persistence.entities.Package pkg = packageDtoUtils.createPackageFromDto(pkgDto);
        try {
            // Documents are touched only after the service returns normally, so a service
            // exception leaves every document as it was.
            PackageDbScriptUpdateResults updateResults = packageService.updateDbScriptForPackageConcurrent(pkg, originalDbScriptDocIds, updatedDbScriptDocIds);
            moveDocuments(updateResults.addedDocumentIds);
            deleteDocuments(updateResults.deletedDocumentIds);

            int addedScriptsListSize = updateResults.addedDocumentIds.size();
            int deletedScriptsListSize = updateResults.deletedDocumentIds.size();
            String productMetricToLog = null;

            // A null fourth argument skips metrics entirely. With metric "m", 2 added and 0
            // deleted, only "m.add" is recorded, with the value 2.
            if (!args[3].isNull()) {
                productMetricToLog = String.valueOf(args[3]);
                if (addedScriptsListSize > 0) {
                    logProductMetrics(true, addedScriptsListSize, productMetricToLog);
                }
                if (deletedScriptsListSize > 0) {
                    logProductMetrics(false, deletedScriptsListSize, productMetricToLog);
                }
            }
        } catch (PackageDoesNotExistException | PrivilegeException e) {
            // Not-found and privilege errors share one code, and the package name is logged to
            // identify the failure.
            LOG.error(String.format("Failed to update the package %s database script list.", pkg.getName()), e);
            return packageDtoUtils.getPackageUpdateResult(false, ERROR_PACKAGE_NOT_FOUND);
        } catch (ConcurrentPackageModificationException e) {
            // A concurrent modification is only logged at debug level, and the caller receives the
            // concurrency code.
            LOG.debug(e.getLocalizedMessage());
            return packageDtoUtils.getPackageUpdateResult(false, ERROR_CONCURRENT_MODIFICATION);
        }
        return packageDtoUtils.getPackageUpdateResult(true, "");
    }

    private void moveDocuments(Set<Long> movedDocumentIds) {
        // An empty set skips the admin escalation and the folder lookup.
        if (movedDocumentIds.isEmpty()) {
            return;
        }
        try {
            // All ids go through in one batch. If any step throws, the rest of the block is
            // skipped and the error is only logged, so documents may be activated but left
            // unmoved.
            securityEscalator.runAsAdminWithException(() -> {
                ExtendedContentService extendedContentService = legacyServiceProvider.getExtendedContentService();
                Long[] dbScriptsAsArray = movedDocumentIds.toArray(new Long[0]);
                extendedContentService.activateAndMakePermanent(dbScriptsAsArray);
                // The destination folder id is resolved from its UUID on each call.
                extendedContentService.move(dbScriptsAsArray, extendedContentService.getIdByUuid("SYSTEM_FOLDER_PACKAGES"));
                return null;
            });
        } catch (Exception e) {
            LOG.warn("Unable to move documents after added them to package", e);
        }
    }

    private void deleteDocuments(Set<Long> removedDocumentIds) {
        // Each document is deleted in its own escalated block, so one failure is logged and the
        // loop goes on with the remaining ids.
        for (Long removedDocumentId : removedDocumentIds) {
            try {
                securityEscalator.runAsAdminWithException(() -> {
                    legacyServiceProvider.getExtendedContentService().delete(removedDocumentId, Boolean.FALSE);
                    return null;
                });
            } catch (Exception e) {
                LOG.warn(String.format("unable to delete database script, document %d may be orphaned", removedDocumentId), e);
            }
        }
    }

    /**
     * The key is the given metric name plus ".add" or ".remove", and scriptCount is recorded as
     * the value.
     */
    private void logProductMetrics(boolean isAddMetric, int scriptCount, String metric) {
        String key;
        if (isAddMetric) {
            key = metric + ".add";
        } else {
            key = metric + ".remove";
        }

        ProductMetricsAggregatedDataCollector.recordData(key, scriptCount);
    }
}
