package com.torneno.deploymentpackages.icf;

import com.torneno.deploymentpackages.persistence.entities.PackageObject;

import java.util.List;

/**
 * This abstract class is an implementation of the chain of responsibility design pattern applied to ICFs.
 *
 * Entity-specific implementation of an ICF requirement checker extend this class. Each implementation only
 * needs to implement the logic for that entity, but override the base method
 * IcfRequirementChecker::isIcfRequiredForObjects to figure out whether that is required.
 *
 * We can then combine them by building a chain (next object). We call the first checker in the chain, and can
 * short-circuit the whole thing whenever an ICF is required by any entity.
 *
 */
public abstract class BaseIcfRequirementChecker {
    /**
     * Null marks the end of the chain; a checker with no successor answers false once its own
     * entities need no ICF.
     */
    protected BaseIcfRequirementChecker nextChecker;

    public void setNext(BaseIcfRequirementChecker nextChecker) {
        this.nextChecker = nextChecker;
    }

    /**
     * Subclasses call this through super only after finding no ICF need of their own, so a true
     * from any link stops the walk.
     */
    public boolean isIcfRequiredForObjects(final List<PackageObject> packageObjects) {
        if(nextChecker != null) {
            return nextChecker.isIcfRequiredForObjects(packageObjects);
        }

        return false;
    }
}
