package com.torneno.deploymentpackages.icf;

import com.torneno.deploymentpackages.persistence.entities.PackageObject;

import java.util.List;

/**
 * Tells whether package objects have environment-specific values, so that the package needs an
 * ICF.
 */
public interface IcfRequirementChecker {
    /**
     * Gives one answer for the whole list, not one per object.
     */
    boolean isIcfRequiredForObjects(List<PackageObject> packageObjects);
}
