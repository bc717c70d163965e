/*
 * Merges the non-object contents of one or more source packages into a target package: the ICF,
 * the ICF status, the data source, DB scripts, plugins and the include-app-config flag. activate
 * reads the target UUID and the source UUIDs from a dictionary argument and loads the source
 * packages once. It then calls addNonObjectPkgContents, repeating the call up to MAX_RETRY times
 * while the service raises ConcurrentPackageModificationException. The ICF, status and data-source
 * steps write through PackageService and also set the same value on the in-memory target, so later
 * steps in the same attempt see it. The result is a map holding a success flag, an error code, ICF
 * and DB-script conflict flags, and the number of packages whose ICF was involved.
 */
package com.torneno.deploymentpackages.functions.pkgList;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.deploymentpackages.content.DocumentCopyHelper;
import com.torneno.deploymentpackages.content.PackagesFolder;
import com.torneno.deploymentpackages.icf.PackagesIcfGenerator;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageDbScript;
import com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus;
import com.torneno.deploymentpackages.persistence.entities.PackagePlugin;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.util.ConcurrentPackageModificationException;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddNonObjectPkgContentsReaction implements ContextDependentReactionFunction {
  private static final Logger LOG = LoggerFactory.getLogger(AddNonObjectPkgContentsReaction.class);

  /**
   * Keys read from the dictionary passed as the first argument to activate.
   */
  static final String TARGET_PKG_UUID = "targetPkgUuid";
  static final String SOURCE_PKG_UUIDS = "sourcePkgUuids";

  /**
   * Keys of the result map built by createResultMap.
   */
  static final String RESULT_SUCCESS = "success";
  static final String RESULT_ERROR_CODE = "errorCode";
  static final String RESULT_NUM_PKG_WITH_ICF = "numPackagesWithIcf";
  static final String RESULT_TYPE_ERROR = "typeOfError";

  /**
   * Values used for errorCode; activate also returns the literal code "concurrency" once all
   * retries fail on concurrent changes.
   */
  static final String ERROR_GENERIC = "GENERIC";
  static final String ERROR_CONFLICT = "CONFLICT";

  /**
   * Limits both the whole-operation retry loop in activate and the inner retry of the DB-script
   * update in copyDbScriptsIntoPackage.
   */
  static final int MAX_RETRY = 3;

  /**
   * Which of the three script metric keys gets recorded is chosen in
   * logProductMetricsForDbScripts.
   */
  static final String METRIC_ADD_CONTENTS_TO_PACKAGE_SCRIPTS_ONLY_ONE_PACKAGE = "packages.pkgDialog.addContentsToPackage.scripts.onlyOnePackage";
  static final String METRIC_ADD_CONTENTS_TO_PACKAGE_SCRIPTS_DIFFERENT_SOURCES = "packages.pkgDialog.addContentsToPackage.scripts.differentSources";
  static final String METRIC_ADD_CONTENTS_TO_PACKAGE_SCRIPTS_SAME_SOURCE = "packages.pkgDialog.addContentsToPackage.scripts.sameSource";
  static final String METRIC_ADD_CONTENTS_TO_PACKAGE_PLUGINS = "packages.pkgDialog.addContentsToPackage.plugins";

  private final PackageService packageService;
  private final PackagesFolder packagesFolder;
  private final DocumentCopyHelper documentCopyHelper;
  private FeatureToggleClient featureToggleClient;
  private LegacyServiceProvider legacyServiceProvider;
  private final PackagesIcfGenerator packagesIcfGenerator;
  private SecurityEscalator securityEscalator;

  public AddNonObjectPkgContentsReaction(
      PackageService packageService,
      PackagesFolder packagesFolder,
      DocumentCopyHelper documentCopyHelper,
      FeatureToggleClient featureToggleClient,
      LegacyServiceProvider legacyServiceProvider,
      PackagesIcfGenerator packagesIcfGenerator,
      SecurityEscalator securityEscalator
  ) {
    this.packageService = packageService;
    this.packagesFolder = packagesFolder;
    this.documentCopyHelper = documentCopyHelper;
    this.featureToggleClient = featureToggleClient;
    this.legacyServiceProvider = legacyServiceProvider;
    this.packagesIcfGenerator = packagesIcfGenerator;
    this.securityEscalator = securityEscalator;
  }

  @Override
  public String getKey() {
    return "dpkg_pkgList_addNonObjectPkgContentsReaction";
  }

  @Override
  public Value activate(Value[] args, AppianScriptContext appianScriptContext) {
    // The source packages are loaded once, before the retry loop, so every attempt works from the
    // same source snapshots while the target is read again inside each attempt.
    ImmutableDictionary argMap = (ImmutableDictionary) args[0].getValue();
    String targetPkgUuid = argMap.get(TARGET_PKG_UUID).toString();
    String[] sourcePkgUuids = (String[]) argMap.get(SOURCE_PKG_UUIDS).getValue();
    List<Package> sourcePackages = packageService.getByUuids(Sets.newHashSet(sourcePkgUuids));

    ConcurrentPackageModificationException concurrencyException = null;
    // Only a concurrent-modification failure starts another attempt. Any other exception is logged
    // and returns GENERIC at once. After three concurrent failures, the last exception is logged
    // and the result carries the code "concurrency".
    for (int numRetries = 0; numRetries < MAX_RETRY; numRetries++) {
      try {
        return addNonObjectPkgContents(sourcePackages, sourcePkgUuids, targetPkgUuid, appianScriptContext);
      } catch (ConcurrentPackageModificationException e) {
        concurrencyException = e;
      } catch (Exception e) {
        LOG.error(String.format("Failed to add package contents. targetPkgUuid=%1$s, sourcePkgUuids=%2$s", targetPkgUuid, Arrays.asList(sourcePkgUuids)), e);
        return createResultMap(false, ERROR_GENERIC, false, false);
      }
    }
    LOG.error(String.format("Failed to add package contents due to concurrency. targetPkgUuid=%1$s, sourcePkgUuids=%2$s", targetPkgUuid, Arrays.asList(sourcePkgUuids)), concurrencyException);
    return createResultMap(false, "concurrency", false, false);
  }

  /**
   * Runs every merge step in order and turns the conflict flags into the result. With an empty
   * source array nothing changes, and the result is success with no conflicts and an ICF count of
   * 0.
   */
  private Value addNonObjectPkgContents(
      List<Package> sourcePackages,
      String[] sourcePkgUuids,
      String targetPkgUuid,
      AppianScriptContext appianScriptContext
  ) throws Exception {
    boolean isDSConflict = false;
    Pair<Boolean, Integer> icfConflictInfo = Pair.of(FALSE, 0);
    boolean isIcfConflict = false;
    boolean isDbScriptConflict = false;
    // The target is read from storage on each attempt, so a retry starts from its current stored
    // state.
    Package targetPackage = packageService.getByUuid(targetPkgUuid);

    if (sourcePkgUuids != null && sourcePkgUuids.length > 0) {
      // The UUID list holds the target first and then the sources, so the data-source and
      // DB-script checks count the target's own values too.
      List<Pair<Package, List<PackageDbScript>>> sourceAndTargetDbScriptsPairs = packageService.getPackageDbScriptsByPkgUuids(mergePackageUuids(targetPkgUuid, sourcePkgUuids));

      // set package ICF
      icfConflictInfo = setIcfInTarget(targetPackage, sourcePackages, appianScriptContext);

      // set the target package's ICF status
      isIcfConflict = !icfConflictInfo.getLeft();
      // The status is computed after the ICF step because it depends on that step's conflict flag,
      // and it sees the target's ICF id as that step has just set it.
      setIcfStatusInTarget(targetPackage, sourcePackages, isIcfConflict);

      // set datasource
      if(hasDataSourceConflict(sourceAndTargetDbScriptsPairs)) {
        // if conflicting datasource, use no datasource
        targetPackage.setDataSourceUuid(null);
        // Both the in-memory target and the stored one are cleared, so the copy later steps use
        // matches storage.
        packageService.update(targetPkgUuid, p -> p.setDataSourceUuid(null));
        isDSConflict = true;
      }  else {
        // else replace the datasource with the one that
        // are shared by all the sources, if any
        setDataSourceFromSourcesToTarget(sourceAndTargetDbScriptsPairs, targetPkgUuid, targetPackage);
      }

      // add DB scripts
      if (hasDbScriptConflict(sourceAndTargetDbScriptsPairs)) {
        isDbScriptConflict = true;
      }

      // Scripts are copied even when a conflict was found; the conflict only affects the result
      // flags and the chosen metric.
      int scriptCount = copyDbScriptsIntoPackage(targetPackage, sourceAndTargetDbScriptsPairs);
      logProductMetricsForDbScripts(isDSConflict, isDbScriptConflict, scriptCount);

      // add plugins
      List<Pair<Package, List<PackagePlugin>>> sourcePluginPairs = packageService.getPackagePluginsByPkgUuids(Arrays.asList(sourcePkgUuids));
      addPluginsToTargetPackage(targetPackage, sourcePluginPairs);

      includeAppConfigInTargetPackage(sourcePackages, targetPkgUuid);
    }

    // Success means no conflict of any kind. For example, an ICF conflict alone gives success
    // false, errorCode CONFLICT, icf true and dbScript false. A data-source conflict is reported
    // under the dbScript flag.
    boolean isError = isIcfConflict || isDbScriptConflict || isDSConflict;
    Integer numPackagesWithIcf = icfConflictInfo.getRight();
    return createResultMap(!isError, isError ? ERROR_CONFLICT : null, isIcfConflict, numPackagesWithIcf, isDbScriptConflict || isDSConflict);
  }

  /**
   * Only turns the flag on; a target that already includes app config is never turned off here.
   */
  private void includeAppConfigInTargetPackage(List<Package> sourcePackages, String targetPkgUuid) throws PrivilegeException, PackageDoesNotExistException {
    // Include app config in the target if any source package includes it
    List<Package> pkgsWithAppConfig = sourcePackages.stream().filter(Package::getIncludeAppConfig).collect(Collectors.toList());
    if(pkgsWithAppConfig.size() > 0) {
      packageService.update(targetPkgUuid, p -> p.setIncludeAppConfig(true));
    }
  }

  /**
   * Counts distinct non-null, non-empty data-source UUIDs across the target and the sources. For
   * example, "a", "a" and null give 1, so there is no conflict; "a" and "b" give 2, which is a
   * conflict.
   */
  private static boolean hasDataSourceConflict(List<Pair<Package, List<PackageDbScript>>> sourceAndTargetPairs) {
    long numDistinctDataSources = sourceAndTargetPairs.stream()
            .map(Pair::getKey)
            .map(Package::getDataSourceUuid)
            .filter(Objects::nonNull)
            .filter(s -> !"".equals(s))
            .distinct()
            .count();
    return numDistinctDataSources > 1;
  }

  private void setDataSourceFromSourcesToTarget(List<Pair<Package, List<PackageDbScript>>> sourceAndTargetPairs, String targetPkgUuid, Package targetPackage) throws PrivilegeException, PackageDoesNotExistException {
    // Picks the first non-empty data source in the order the service returned the pairs. Because
    // this runs only when no conflict was found, every non-empty value is the same. If none
    // exists, the target keeps its current data source.
    Optional<String> optSourceDataUuid = sourceAndTargetPairs.stream().map(Pair::getKey).map(Package::getDataSourceUuid).filter(Objects::nonNull).filter(s -> !"".equals(s)).findFirst();
    if (optSourceDataUuid.isPresent()) {
      targetPackage.setDataSourceUuid(optSourceDataUuid.get());
      packageService.update(targetPkgUuid, p -> p.setDataSourceUuid(optSourceDataUuid.get()));
    }
  }

  /**
   * A conflict means more than one package, the target included, has scripts. For example, target
   * with 2 scripts and one source with 1 gives 2, a conflict; only one source with scripts gives
   * 1, no conflict.
   */
  private static boolean hasDbScriptConflict(List<Pair<Package, List<PackageDbScript>>> sourceAndTargetPairs) {
    long numSourcesWithDbScripts = sourceAndTargetPairs.stream()
        .map(Pair::getValue)
        .filter(l -> l.size() > 0)
        .count();
    return numSourcesWithDbScripts > 1;
  }

  /**
   * Used on failure paths; the ICF count is reported as 0.
   */
  private Value<ImmutableDictionary> createResultMap(boolean success, String errorCode, boolean isIcfConflict, boolean isDbScriptConflict) {
    return createResultMap(success, errorCode, isIcfConflict, 0, isDbScriptConflict);
  }

  /**
   * errorCode may be null on success; a null ICF count is reported as 0.
   */
  private Value<ImmutableDictionary> createResultMap(boolean success, String errorCode, boolean isIcfConflict, Integer numPackagesWithIcf, boolean isDbScriptConflict) {
    Map<String, Value> conflictMap = new HashMap<>();
    conflictMap.put("icf", isIcfConflict ? Value.TRUE : Value.FALSE);
    conflictMap.put("dbScript", isDbScriptConflict ? Value.TRUE : Value.FALSE);
    return Type.MAP.valueOf(new ImmutableDictionary(
            new String[] {
                RESULT_SUCCESS, RESULT_ERROR_CODE, RESULT_TYPE_ERROR, RESULT_NUM_PKG_WITH_ICF
            },
            new Value[] {
                success ? Value.TRUE : Value.FALSE,
                Type.STRING.valueOf(errorCode),
                Type.MAP.valueOf(ImmutableDictionary.of(conflictMap)),
                Type.INTEGER.valueOf(numPackagesWithIcf == null ? 0 : numPackagesWithIcf)
    }));
  }

  /**
   * Returns the total number of scripts across all pairs, the target's included, but copies
   * documents only for scripts owned by a source package.
   */
  private int copyDbScriptsIntoPackage(
      Package targetPackage,
      List<Pair<Package, List<PackageDbScript>>> sourceAndTargetPairs
  ) throws Exception {
    List<Long> originalTargetDocIds = new ArrayList<>();
    List<Long> sourceDocIds = new ArrayList<>();
    AtomicInteger scriptCount = new AtomicInteger();
    sourceAndTargetPairs.stream()
        .map(Pair::getValue)
        .flatMap(Collection::stream)
        .forEach(dbScript -> {
          Long docId = dbScript.getDdlDocId();
          // Scripts are split by owning package id: target-owned documents are kept as-is,
          // source-owned ones get copied.
          boolean isFromSourcePackage = !dbScript.getPackageId().equals(targetPackage.getId());
          if (isFromSourcePackage) {
            sourceDocIds.add(docId);
          } else {
            originalTargetDocIds.add(docId);
          }
          scriptCount.getAndIncrement();
        });

    if (!sourceDocIds.isEmpty()) {
      List<Long> copiedDocIds = copyDbScriptsIntoPackageFolder(sourceDocIds);
      // The original target doc ids are passed along with the merged list, so the service can
      // detect concurrent changes to the target's scripts. The target is read again, since the
      // updates above raised its stored version. The steps before this one are already persisted,
      // so on a concurrent change only this update is retried, with the target's scripts read
      // again and the same copies.
      for (int numRetries = 1; ; numRetries++) {
        List<Long> mergedDocIds = new ArrayList<>(originalTargetDocIds);
        mergedDocIds.addAll(copiedDocIds);
        try {
          packageService.updateDbScriptForPackageConcurrent(packageService.getByUuid(targetPackage.getUuid()), originalTargetDocIds, mergedDocIds);
          break;
        } catch (ConcurrentPackageModificationException e) {
          if (numRetries >= MAX_RETRY) {
            throw e;
          }
          originalTargetDocIds.clear();
          // Re-reads the target's current script documents so the next attempt compares against
          // the latest stored list.
          packageService.getPackageDbScripts(targetPackage.getId()).forEach(dbScript -> originalTargetDocIds.add(dbScript.getDdlDocId()));
        }
      }
    }

    return scriptCount.get();
  }

  private List<Long> copyDbScriptsIntoPackageFolder(List<Long> docIds) throws Exception {
    // Each distinct id is copied once; duplicate ids in the list map to the same copy. The output
    // keeps the input order and drops ids with no copy, so it can be shorter than the input.
    Map<Long, Long> sourceIdToCopiedIdMap = documentCopyHelper.copyDocuments(packagesFolder.getId(), new HashSet<>(docIds));
    return docIds.stream()
        .map(sourceIdToCopiedIdMap::get)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  private static List<String> mergePackageUuids(String uuid, String[] otherUuids) {
    // The target UUID goes first, followed by the sources in their given order.
    List<String> allUuids = new ArrayList<>(otherUuids.length + 1);
    allUuids.add(uuid);
    allUuids.addAll(Arrays.asList(otherUuids));
    return allUuids;
  }

  /**
   * A data-source conflict takes precedence over a script conflict. For example, isDSConflict
   * false, isConflict false and scriptCount 3 records 3 under the only-one-package key, while a
   * count of 0 with no conflict records nothing.
   */
  private void logProductMetricsForDbScripts(boolean isDSConflict, boolean isConflict, int scriptCount) {
    String key;
    if (isDSConflict) {
      key = METRIC_ADD_CONTENTS_TO_PACKAGE_SCRIPTS_DIFFERENT_SOURCES;
    } else if (isConflict) {
      key = METRIC_ADD_CONTENTS_TO_PACKAGE_SCRIPTS_SAME_SOURCE;
    } else if (scriptCount == 0) {
      return;
    } else {
      key = METRIC_ADD_CONTENTS_TO_PACKAGE_SCRIPTS_ONLY_ONE_PACKAGE;
    }

    ProductMetricsAggregatedDataCollector.recordData(key, scriptCount);
  }

  private void addPluginsToTargetPackage(
      Package targetPackage,
      List<Pair<Package, List<PackagePlugin>>> sourcePluginPairs
  ) throws PackageDoesNotExistException, PrivilegeException {
    // Plugin keys from all sources go into a set, so a key present in several sources yields one
    // new plugin row for the target.
    Set<String> newPluginKeysToBeAdded = new HashSet<>();
    sourcePluginPairs.stream()
        .map(Pair::getValue)
        .flatMap(Collection::stream)
        .forEach(packagePlugin -> newPluginKeysToBeAdded.add(packagePlugin.getPluginKey()));

    List<PackagePlugin> newPluginsToBeAdded = new ArrayList<>();
    for (String pluginKey : newPluginKeysToBeAdded) {
      newPluginsToBeAdded.add(
          packageService.packagePluginBuilder()
              .setPluginKey(pluginKey)
              .setPackageId(targetPackage.getId())
              .build()
      );
    }

    // The count returned by the service is recorded as the plugin metric.
    int numTotalPlugins = packageService.addPackagePlugins(targetPackage.getUuid(), newPluginsToBeAdded);
    ProductMetricsAggregatedDataCollector.recordData(METRIC_ADD_CONTENTS_TO_PACKAGE_PLUGINS, numTotalPlugins);
  }

  /**
   * Returns whether the ICF step had no conflict, together with the number of ICF documents
   * gathered, the target's own included. Depending on that number, the target gets nothing, a copy
   * of one source ICF, or a concatenation.
   */
  private Pair<Boolean, Integer> setIcfInTarget(
      Package targetPackage,
      List<Package> sourcePackages,
      AppianScriptContext appianScriptContext
  ) throws Exception {
    List<Long> icfIdsToConcatenate = new ArrayList<>();
    Long originalTargetIcfId = targetPackage.getIcfDocumentId();
    if (originalTargetIcfId != null) {
      icfIdsToConcatenate.add(originalTargetIcfId);
    }

    int numPackagesSkipped = 0;

    for (Package currentSourcePackage : sourcePackages) {
      // skip sources without an ICF or sharing the target's ICF
      if (currentSourcePackage.getIcfDocumentId() == null || Objects.equals(currentSourcePackage.getIcfDocumentId(), originalTargetIcfId)) {
        continue;
      }

      try {
        // Sources the caller cannot edit, or that no longer exist, are left out and counted
        // instead of failing the whole operation.
        packageService.validateCanEditPackage(currentSourcePackage.getUuid());
        icfIdsToConcatenate.add(currentSourcePackage.getIcfDocumentId());
      } catch (PrivilegeException | PackageDoesNotExistException ex) {
        numPackagesSkipped++;
      }
    }

    if (numPackagesSkipped > 0) {
      LOG.error("Skipped {} packages during ICF concatenation due to privilege exception", numPackagesSkipped);
    }

    boolean icfConflict = false;
    Integer numPackagesWithIcf = icfIdsToConcatenate.size();
    Long icfToSetInPackage;
    // Nothing changes when no ICF was found or when the only one is the target's own.
    if (icfIdsToConcatenate.isEmpty() || (icfIdsToConcatenate.size() == 1 && Objects.equals(icfIdsToConcatenate.get(0), targetPackage.getIcfDocumentId()))) {
      return Pair.of(TRUE, numPackagesWithIcf);
    } else if (icfIdsToConcatenate.size() == 1) {
      // A single source ICF is copied into the packages folder, so the target gets its own
      // document rather than the source's.
      final Map<Long, Long> sourceIdToCopiedIdMap = documentCopyHelper.copyDocuments(packagesFolder.getId(), Collections.singleton(icfIdsToConcatenate.get(0)));
      final Entry<Long, Long> entry = sourceIdToCopiedIdMap.entrySet().iterator().next();
      icfToSetInPackage = entry.getValue();
    } else {
      // Two or more ICFs are concatenated and reported as a conflict. For example, the target's
      // ICF plus one source ICF gives a size of 2, so they are concatenated, with a conflict and a
      // count of 2.
      icfToSetInPackage = packagesIcfGenerator.concatenateIcfs(icfIdsToConcatenate, targetPackage.getName(), appianScriptContext);
      icfConflict = true;
    }

    // If no document came back, the target is left unchanged and the step reports no conflict.
    if (icfToSetInPackage == null) {
      return Pair.of(TRUE, numPackagesWithIcf);
    }

    targetPackage.setIcfDocumentId(icfToSetInPackage);
    packageService.update(targetPackage.getUuid(), p -> p.setIcfDocumentId(icfToSetInPackage));

    // Delete the target's previous ICF, which has been replaced; source ICFs are left untouched.
    if (originalTargetIcfId != null) {
      // The replaced ICF is deleted with admin rights, in place of the caller's own rights.
      securityEscalator.runAsAdminWithException(() -> {
        legacyServiceProvider.getExtendedContentService().delete(originalTargetIcfId, FALSE);
      });
    }

    return Pair.of(!icfConflict, numPackagesWithIcf);
  }

  private void setIcfStatusInTarget(
      Package targetPackage,
      List<Package> sourcePackages,
      boolean isIcfConflict
  ) throws PrivilegeException, PackageDoesNotExistException {
    // The target is added last, so in the no-conflict case every source is checked before it.
    List<Package> sourceAndTargetPackages = new ArrayList<>(sourcePackages);
    sourceAndTargetPackages.add(targetPackage);
    PackageIcfStatus targetIcfStatus = calculateTargetIcfStatus(sourceAndTargetPackages, isIcfConflict);
    targetPackage.setIcfStatus(targetIcfStatus);
    packageService.update(targetPackage.getUuid(), p -> p.setIcfStatus(targetIcfStatus));
  }

  @VisibleForTesting
  PackageIcfStatus calculateTargetIcfStatus(List<Package> sourceAndTargetPackages, boolean isIcfConflict) {
    PackageIcfStatus targetIcfStatus;
    if (isIcfConflict) {
      // If there is a conflict and all packages have IS_RECOMMENDED or UP_TO_DATE,
      // the result package ICF will be newly generated so we should set status to UP_TO_DATE
      // Otherwise, there is a mix of IS_RECOMMENDED and at least one OUTDATED package ICF so we should set status to OUTDATED.
      targetIcfStatus = PackageIcfStatus.UP_TO_DATE;
      for (Package aPackage : sourceAndTargetPackages) {
        if (aPackage.getIcfStatus() == PackageIcfStatus.OUTDATED) {
          targetIcfStatus = PackageIcfStatus.OUTDATED;
          break;
        }
      }
    } else {
      // Use the status of the first package that has an ICF
      targetIcfStatus = PackageIcfStatus.NOT_PRESENT;
      for (Package aPackage : sourceAndTargetPackages) {
        if (aPackage.getIcfDocumentId() != null) {
          targetIcfStatus = aPackage.getIcfStatus();
          break;
        }
        if (aPackage.getIcfStatus() == PackageIcfStatus.IS_RECOMMENDED) {
          // If ICF is NOT_PRESENT but a package is recommended, default to IS_RECOMMENDED.
          targetIcfStatus = PackageIcfStatus.IS_RECOMMENDED;
        }
      }
    }
    return targetIcfStatus;
  }
}
