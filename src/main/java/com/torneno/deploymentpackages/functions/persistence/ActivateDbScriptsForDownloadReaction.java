/*
 * Takes a list of integer content ids and a flag, makes the listed database script documents
 * active and permanent, and moves them into one of two system folders. activate converts the ids
 * to Long, runs the work and logs any failure, returning FALSE for it and TRUE otherwise. The work
 * runs as an administrator through SecurityEscalator, but the caller's username is captured first
 * so that only documents owned by that caller are touched.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityEscalator;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When a package instance is downloaded, all these database scripts must be activated
 */
public class ActivateDbScriptsForDownloadReaction implements ReactionFunction {
  private static final Logger LOG = LoggerFactory.getLogger(ActivateDbScriptsForDownloadReaction.class);
  private final LegacyServiceProvider legacyServiceProvider;
  private final SecurityEscalator securityEscalator;
  private final PackageDtoUtils packageDtoUtils;
  private final SecurityContextProvider securityContextProvider;
  /**
   * Positions in args: the script ids come first and the folder flag second.
   */
  private final static int DB_SCRIPT_IDS_INDEX = 0;
  private final static int PACKAGE_DB_SCRIPTS_INDEX = 1;

  public ActivateDbScriptsForDownloadReaction(LegacyServiceProvider legacyServiceProvider, SecurityEscalator securityEscalator, PackageDtoUtils packageDtoUtils, SecurityContextProvider securityContextProvider) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.securityEscalator = securityEscalator;
    this.packageDtoUtils = packageDtoUtils;
    this.securityContextProvider = securityContextProvider;
  }

  @Override
  public String getKey() {
    return "dpkg_persistence_activateDbScriptsForDownload";
  }

  @Override
  public Value activate(Value[] args) {
    // Devariant unwraps a variant before the cast to Integer[]; each id is widened for the content
    // service, e.g. [12, 40] becomes [12L, 40L].
    Long[] dbScriptIds = Arrays.stream((Integer[]) Devariant.devariant(args[DB_SCRIPT_IDS_INDEX]).getValue())
      .map(Integer::longValue)
      .toArray(Long[]::new);
    boolean shouldMoveToPackagesFolder = args[PACKAGE_DB_SCRIPTS_INDEX].booleanValue();

    try {
      activateAndMoveDbScripts(dbScriptIds, shouldMoveToPackagesFolder);
    }
    catch (Exception e) {
      LOG.error("unable to activate and move database scripts to the system package folder", e);
      return Value.FALSE;
    }
    return Value.TRUE;
  }

  void activateAndMoveDbScripts(Long[] dbScriptIds, boolean shouldMoveToPackagesFolder) throws Exception {
    //user who called reaction
    String ownerUsername = securityContextProvider.get().getUserRef().getUsername();

    // The caller's username is captured before escalation and used inside it to restrict the work
    // to that caller's documents; the block returns null only to satisfy the escalator's callable.
    securityEscalator.runAsAdminWithException(() -> {
      ExtendedContentService extendedContentService = legacyServiceProvider.getExtendedContentService();
      //where to move db scripts
      Long destinationFolder = shouldMoveToPackagesFolder
        ? extendedContentService.getIdByUuid("SYSTEM_FOLDER_PACKAGES")
        : extendedContentService.getIdByUuid("SYSTEM_FOLDER_IX");

      //some contents may have been deleted, so filter for Ids and check they are owned by the user
      Long[] validContentIds = packageDtoUtils.getContentIdsOwnedByUser(dbScriptIds, ownerUsername);
      // A true flag selects the packages system folder, false the other one. Only ids that still
      // exist and belong to the caller are activated and then moved. When none qualify, nothing
      // changes and activate still returns TRUE.
      if (validContentIds.length > 0) {
        extendedContentService.activateAndMakePermanent(validContentIds);
        extendedContentService.move(validContentIds, destinationFolder);
      }

      return null;
    });
  }
}
