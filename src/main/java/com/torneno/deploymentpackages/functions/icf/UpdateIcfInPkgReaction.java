/*
 * Reaction that attaches an ICF document to a package, replaces it, or detaches it, depending on
 * whether the incoming icfDocumentId is null. Attaching first detaches any current document, then
 * records the new id with status UP_TO_DATE and, as admin, activates the document and moves it
 * into the packages system folder, rolling the record back if that fails. Detaching clears the id,
 * sets the status from the requirement checker and then deletes the document as admin. activate
 * reports success as TRUE and any caught failure as FALSE.
 */
package com.torneno.deploymentpackages.functions.icf;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.deploymentpackages.icf.IcfRequirementCheckerImpl;
import com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.common.exceptions.AppianException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateIcfInPkgReaction implements ReactionFunction {
	static final String PKG_UUID = "pkgUuid";
	static final String ICF_DOCUMENT_ID = "icfDocumentId";
	private static final Logger LOG = LoggerFactory.getLogger(UpdateIcfInPkgReaction.class);

	private final PackageService packageService;
	private final LegacyServiceProvider legacyServiceProvider;
	private final SecurityEscalator securityEscalator;
	private final IcfRequirementCheckerImpl icfRequirementCheckerImpl;

	public UpdateIcfInPkgReaction(
		PackageService packageService,
		LegacyServiceProvider legacyServiceProvider,
		SecurityEscalator securityEscalator,
		IcfRequirementCheckerImpl icfRequirementCheckerImpl
	) {
		this.packageService = packageService;
		this.legacyServiceProvider = legacyServiceProvider;
		this.securityEscalator = securityEscalator;
		this.icfRequirementCheckerImpl = icfRequirementCheckerImpl;
	}

	@Override
	public String getKey() {
		return "dpkg_icf_updateIcfInPkg";
	}

	@Override
	public Value activate(Value[] args) {
		ImmutableDictionary argMap = (ImmutableDictionary) args[0].getValue();
		// These reads happen before the try, so a missing key or a non-dictionary argument throws
		// out of activate instead of returning FALSE.
		String pkgUuid = argMap.get(PKG_UUID).toString();
		final boolean addIcfToPackage = !argMap.get(ICF_DOCUMENT_ID).isNull();
		try {
			if (addIcfToPackage) {
				Long icfDocumentId = argMap.get(ICF_DOCUMENT_ID).longValue();
				addIcfToPackage(pkgUuid, icfDocumentId);
			} else {
				removeIcfFromPackage(pkgUuid);
			}
		} catch (PackageDoesNotExistException e) {
			LOG.error("Package does not exist", e);
			return Value.FALSE;
		} catch (Exception e) {
			LOG.error("Unable to add ICF to package", e);
			return Value.FALSE;
		}

		return Value.TRUE;
	}

	private void addIcfToPackage(String pkgUuid, Long icfDocumentId) throws Exception {
		// Replacing goes through the full removal, so the previously attached document is deleted
		// before the new id is recorded.
		if (getIcfDocumentIdByUuid(pkgUuid) != null) {
			removeIcfFromPackage(pkgUuid);
		}
		// The package is marked up to date before the document is moved.
		packageService.update(pkgUuid, p -> {
			p.setIcfDocumentId(icfDocumentId);
			p.setIcfStatus(PackageIcfStatus.UP_TO_DATE);
		});

		try {
			// If the move fails, the ICF is detached from the package again.
			activateAndMoveIcfToPackagesFolder(icfDocumentId);
		} catch (Exception e){
			// The rollback sets NOT_PRESENT without consulting the requirement checker, and the
			// exception is rethrown so activate returns FALSE.
			packageService.update(pkgUuid, p -> {
				p.setIcfDocumentId(null);
				p.setIcfStatus(PackageIcfStatus.NOT_PRESENT);
			});
			throw e;
		}
	}

	void activateAndMoveIcfToPackagesFolder(Long icfDocumentId) throws Exception {
		securityEscalator.runAsAdminWithException(() -> {
			ExtendedContentService extendedContentService = legacyServiceProvider.getExtendedContentService();
			Long[] icfAsArray = { icfDocumentId };
			// The document is made permanent before it is moved into the folder whose id is looked
			// up by the SYSTEM_FOLDER_PACKAGES UUID; the lambda returns null only because the
			// escalated call expects a result.
			extendedContentService.activateAndMakePermanent(icfAsArray);
			extendedContentService.move(icfAsArray, extendedContentService.getIdByUuid("SYSTEM_FOLDER_PACKAGES"));
			return null;
		});
	}

	private void removeIcfFromPackage(String pkgUuid) throws AppianException, PackageDoesNotExistException {
		final Long icfDocumentIdToRemove = getIcfDocumentIdByUuid(pkgUuid);
		if (icfDocumentIdToRemove != null) {
			// The requirement is checked before the record is cleared: if objects in the package
			// need an ICF the status becomes IS_RECOMMENDED, otherwise NOT_PRESENT.
			boolean isIcfRequired = icfRequirementCheckerImpl.isIcfRequiredForObjectsInPackage(pkgUuid);
			packageService.update(pkgUuid, p -> {
				p.setIcfDocumentId(null);
				p.setIcfStatus(isIcfRequired ? PackageIcfStatus.IS_RECOMMENDED : PackageIcfStatus.NOT_PRESENT);
			});
			try {
				securityEscalator.runAsAdminWithException(() -> {
					legacyServiceProvider.getExtendedContentService().delete(icfDocumentIdToRemove, Boolean.FALSE);
					return null;
				});
			} catch (Exception e) {
				// The package no longer references the document, so a failed delete only
				// leaves it orphaned.
				LOG.warn(String.format("unable to delete icf, document %d may be orphaned", icfDocumentIdToRemove), e);
			}
		}
	}

	/**
	 * Separates a missing package, which throws PackageDoesNotExistException, from a package
	 * without an ICF, which returns null.
	 */
	private Long getIcfDocumentIdByUuid(String pkgUuid) throws PackageDoesNotExistException {
		com.torneno.deploymentpackages.persistence.entities.Package pkg = packageService.getByUuid(pkgUuid);
		if (pkg == null) {
			throw new PackageDoesNotExistException(pkgUuid);
		}
		return pkg.getIcfDocumentId();
	}
}
