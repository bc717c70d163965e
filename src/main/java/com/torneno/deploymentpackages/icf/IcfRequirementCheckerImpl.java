/*
 * Answers whether a package, or a given list of package objects, needs an ICF by running the
 * checker chain built in the constructor, which stops at the first checker that says yes.
 */
package com.torneno.deploymentpackages.icf;

import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.deploymentpackages.persistence.service.PackageService;

import java.util.List;

public class IcfRequirementCheckerImpl implements IcfRequirementChecker {
    private final BaseIcfRequirementChecker baseIcfRequirementChecker;
    private final PackageService pkgService;

    public IcfRequirementCheckerImpl(
            final PackageService pkgService,
            ConstantsIcfRequirementChecker constantsIcfRequirementChecker,
            RdoIcfRequirementChecker rdoIcfRequirementChecker,
            ConnectedSystemsIcfRequirementChecker connectedSystemsIcfRequirementChecker
    ) {
        this.pkgService = pkgService;
        // The constants checker is the head; setNext links it to RdoIcfRequirementChecker and that
        // to the connected systems checker, whose next is not set here, so the chain ends with
        // false.
        this.baseIcfRequirementChecker = constantsIcfRequirementChecker;
        constantsIcfRequirementChecker.setNext(rdoIcfRequirementChecker);
        rdoIcfRequirementChecker.setNext(connectedSystemsIcfRequirementChecker);
    }

    public boolean isIcfRequiredForObjectsInPackage(String pkgUuid) {
        com.torneno.deploymentpackages.persistence.entities.Package pkg = pkgService.getByUuid(pkgUuid);
        // An unknown package UUID yields false rather than an error.
        if(pkg == null) {
            return false;
        }
        return isIcfRequiredForObjects(pkgService.getPackageObjects(pkg.getId()));
    }

    @Override
    public boolean isIcfRequiredForObjects(List<PackageObject> packageObjects) {
        return baseIcfRequirementChecker.isIcfRequiredForObjects(packageObjects);
    }
}
