/*
 * Adds the collected objects to a package through PackageService, then adjusts the package's ICF
 * status when the checker says the new objects require one. A missing package or a missing
 * privilege is logged with the caller's uuid and returns FALSE; otherwise the result is TRUE. The
 * ICF step runs inside a tracing span tagged with the package uuid and the object count.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.icf.IcfRequirementChecker;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.allow.AllowedStringTags;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reaction to add package object contents to the package
 */
public class AddPkgObjectsReaction extends AbstractAddRemovePackageObjectsReaction {

  private static final Logger LOG = LoggerFactory.getLogger(AddPkgObjectsReaction.class);

  public AddPkgObjectsReaction(PackageService packageService, SecurityContextProvider securityContextProvider, IcfRequirementChecker icfRequirementChecker) {
    super(packageService, securityContextProvider, icfRequirementChecker);
  }

  @Override
  public String getKey() {
    return "dpkg_persistence_addPkgObjects";
  }

  @Override
  protected Value activatePackage(List<PackageObject> objectsList, String pkgUuid, boolean skipIcfStatusUpdate) {
    try {
      // Objects are added before the status is touched, so the ICF step sees the package after the
      // add. If the add throws, the status is left as it was.
      packageService.addPackageObjects(pkgUuid, objectsList);
      try (CloseableSpan closeableSpan = TracingHelper.createCloseableSpanIfParent("SetIcfStatus_AddContentsToPackage")) {
        TracingHelper.setTag(AllowedStringTags.packageUuid, pkgUuid);
        TracingHelper.setTag("numObjects", objectsList.size());
        setIcfStatus(objectsList, pkgUuid, skipIcfStatusUpdate);
      }
    }
    catch (PackageDoesNotExistException e) {
      LOG.warn("{} attempted to run {} on package {} and the package does not exist.", getUserUuid(), getKey(), pkgUuid);
      return Value.FALSE;
    }
    catch (PrivilegeException e) {
      LOG.warn("{} attempted to run {} on package {} for non-editable application", getUserUuid(), getKey(), pkgUuid);
      return Value.FALSE;
    }
    return Value.TRUE;
  }

  /**
   * Status only moves forward here: UP_TO_DATE becomes OUTDATED and NOT_PRESENT becomes
   * IS_RECOMMENDED when the checker reports ICF as required for these objects. Any other status,
   * or objects that need no ICF, leave it unchanged. skipIcfStatusUpdate turns off the whole step.
   */
  private void setIcfStatus(List<PackageObject> objectsList, String pkgUuid, boolean skipIcfStatusUpdate) throws PrivilegeException, PackageDoesNotExistException {
    if (!skipIcfStatusUpdate) {
      // The package is read again by uuid to get its status as it stands after the add.
      Package pkg = packageService.getByUuid(pkgUuid);
      PackageIcfStatus pkgIcfStatus = pkg.getIcfStatus();
      if (icfRequirementChecker.isIcfRequiredForObjects(objectsList)) {
        if (pkgIcfStatus == PackageIcfStatus.UP_TO_DATE) {
          packageService.update(pkgUuid, packageToUpdate -> packageToUpdate.setIcfStatus(PackageIcfStatus.OUTDATED));
        }
        else if (pkgIcfStatus == PackageIcfStatus.NOT_PRESENT) {
          packageService.update(pkgUuid, packageToUpdate -> packageToUpdate.setIcfStatus(PackageIcfStatus.IS_RECOMMENDED));
        }
      }
    }
  }
}
