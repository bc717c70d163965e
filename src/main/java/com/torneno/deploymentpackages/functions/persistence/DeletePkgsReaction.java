/*
 * Deletes a batch of deployment packages named by uuid, together with the database-script and ICF
 * documents they reference, as a reaction run under the key from getKey. activate turns its single
 * list argument into a uuid set and narrows it to the packages the current user may edit. It then
 * removes those packages' documents through the legacy content service with admin rights, and only
 * then deletes the package rows. The two document steps read ids from the package records, so they
 * must run before deleteByUuid. Failures while deleting documents are logged and swallowed, so the
 * package rows are still deleted.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.deploymentpackages.persistence.entities.PackageDbScript;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.security.PackageAccess;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityEscalator;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletePkgsReaction implements ReactionFunction {
	private static final Logger LOG = LoggerFactory.getLogger(DeletePkgsReaction.class);
	private final PackageService packageService;
	private final FeatureToggleClient featureToggleClient;
	private final LegacyServiceProvider legacyServiceProvider;
	private final SecurityEscalator securityEscalator;
	private final PackageAccess packageAccess;
	private final SecurityContextProvider securityContextProvider;

	public DeletePkgsReaction(PackageService packageService, LegacyServiceProvider legacyServiceProvider, 
			FeatureToggleClient featureToggleClient, SecurityEscalator securityEscalator, PackageAccess packageAccess,
			SecurityContextProvider securityContextProvider) {
		this.packageService = packageService;
		this.featureToggleClient = featureToggleClient;
		this.legacyServiceProvider = legacyServiceProvider;
		this.securityEscalator = securityEscalator;
		this.packageAccess = packageAccess;
		this.securityContextProvider = securityContextProvider;
	}
	
	@Override
	public String getKey() {
		return "dpkg_persistence_deletePkgs";
	}
	
	@Override
	public Value activate(Value[] args) {
		// Exactly one argument is accepted; the list check below then fails with
		// IllegalArgumentException before any lookup is made.
		ParameterCountException.check(args, 1, 1);
		Preconditions.checkArgument(Type.LIST.equals(args[0].getType()), "the first argument must be a list");
		// Each element's string form is taken as a uuid, and collecting into a set drops
		// duplicates, so a list of a, a, b becomes the set {a, b}.
		Set<String> packageUuids = Arrays.stream((Variant[]) args[0].getValue())
				.map(Value::toString)
				.collect(Collectors.toSet());
		
		// Only the packages the current user can edit are deleted
		Set<String> validatedUuids = packageAccess.batchCanEdit(packageUuids, securityContextProvider.get().getUserUuid(), packageService);
		
		// Delete packageDbScriptDocuments
		deletePackageDbScriptDocuments(validatedUuids);
		
		// Delete package ICF documents
		deletePackageIcfDocuments(validatedUuids);

		// An empty validated set skips the service call and reports 0. For {a, b} where only a is
		// editable, only a's documents are removed and the count deleteByUuid returns is passed
		// back.
		long numDeleted = validatedUuids.isEmpty() ? 0L : packageService.deleteByUuid(validatedUuids);
		// The long count is narrowed to int to build the INTEGER result.
		return Type.INTEGER.valueOf((int)numDeleted);
	}

	/**
	 * Collects the DDL document id of every database script of the given packages and deletes them
	 * all in one escalated call. Any exception, from the lookup or the delete, is only logged as a
	 * warning, so activate carries on to delete the package rows.
	 */
	void deletePackageDbScriptDocuments(Set<String> packageUuids) {
		try {
			final List<PackageDbScript> dbScripts = packageService.getPackageDbScripts(packageUuids);
			final Long[] allDbScriptDocIds = dbScripts
					.stream()
					.map(PackageDbScript::getDdlDocId)
					.toArray(Long[]::new);

			// Escalation lets the delete reach documents the current user may not own; the block
			// yields null since it has nothing to pass back.
			securityEscalator.runAsAdminWithException(() -> {
				legacyServiceProvider.getExtendedContentService().delete(allDbScriptDocIds, Boolean.FALSE);
				return null;
			});
		} catch (Exception e) {
			LOG.warn("There was a problem deleting the database scripts belonging to the deleted packages.", e);
		}
	}

	/**
	 * Loads each package record by uuid and deletes, in one escalated call, the ICF documents of
	 * those that have one. An exception from any single lookup abandons the whole ICF step and is
	 * only logged.
	 */
	void deletePackageIcfDocuments(Set<String> packageUuids) {
		try {
			String[] packageUuidsArray = packageUuids.toArray(new String[packageUuids.size()]);
			final List<Long> allIcfDocIds = Arrays.stream(packageUuidsArray)
					.map(packageService::getByUuid)
					.map(com.torneno.deploymentpackages.persistence.entities.Package::getIcfDocumentId)
					.filter(Objects::nonNull)
					.collect(Collectors.toList());

			// Packages without an ICF id were filtered out, so when none has one the delete is
			// skipped entirely.
			if (!allIcfDocIds.isEmpty()) {
				final Long[] nonNullIcfDocIds = allIcfDocIds.toArray(new Long[allIcfDocIds.size()]);
				securityEscalator.runAsAdminWithException(() ->	
						legacyServiceProvider.getExtendedContentService().delete(nonNullIcfDocIds, Boolean.FALSE)
				);
			}
		} catch (Exception e) {
			LOG.warn("There was a problem deleting the ICFs belonging to the deleted packages.", e);
		}
	}

}
