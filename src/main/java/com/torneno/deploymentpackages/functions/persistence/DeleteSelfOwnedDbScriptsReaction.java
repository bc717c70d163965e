/*
 * Deletes the database-script content items whose ids are passed in, limited to the ids
 * packageDtoUtils returns for the current user's username, and reports the outcome as a boolean.
 * The delete runs under the caller's own rights, with no security escalation.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.security.auth.SecurityContextProvider;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteSelfOwnedDbScriptsReaction implements ReactionFunction {
  private static final Logger LOG = LoggerFactory.getLogger(DeleteSelfOwnedDbScriptsReaction.class);
  private final LegacyServiceProvider legacyServiceProvider;
  private final PackageDtoUtils packageDtoUtils;
  private final SecurityContextProvider securityContextProvider;

  public DeleteSelfOwnedDbScriptsReaction(
      LegacyServiceProvider legacyServiceProvider,
      PackageDtoUtils packageDtoUtils,
      SecurityContextProvider securityContextProvider) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.packageDtoUtils = packageDtoUtils;
    this.securityContextProvider = securityContextProvider;
  }

  @Override
  public String getKey() {
    return "dpkg_persistence_deleteSelfOwnedDbScripts";
  }

  @Override
  public Value activate(Value[] args) {
    // The argument is unwrapped from its variant, read as an Integer array and widened to Long
    // ids. This happens outside the try, so a malformed argument throws instead of returning
    // FALSE.
    Long[] dbScriptIds =
        Arrays.stream((Integer[]) Devariant.devariant(args[0]).getValue())
            .map(Integer::longValue)
            .toArray(Long[]::new);
    try {
      String ownerUsername = securityContextProvider.get().getUserRef().getUsername();
      // Only the returned ids are deleted; for input {5, 7} where only 7 comes back, just 7 is
      // removed.
      Long[] validContentIds =
          packageDtoUtils.getContentIdsOwnedByUser(dbScriptIds, ownerUsername);
      // With nothing left the content service is not called, yet the result is still TRUE.
      if (validContentIds.length > 0) {
        legacyServiceProvider
            .getExtendedContentService()
            .delete(validContentIds, Boolean.FALSE);
      }
      return Value.TRUE;
    } catch (Exception e) {
      // Any failure in the ownership lookup or the delete is logged and reported as FALSE rather
      // than thrown.
      LOG.error("unable to delete database scripts from the system packages folder", e);
      return Value.FALSE;
    }
  }
}
