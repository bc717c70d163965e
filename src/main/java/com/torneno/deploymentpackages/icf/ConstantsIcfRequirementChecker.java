package com.torneno.deploymentpackages.icf;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.AppianObjectServiceFacade;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Class which checks for the need of an Initial Configurations File (ICF) for constants.
 *
 * Supply a Supplier<AppianObjectServiceFacade> on instantiation to break concrete coupling with
 * the AppianObjectServiceFacade, which requires an appian script context.
 * The provided context should have administrator access.
 */
public class ConstantsIcfRequirementChecker extends BaseIcfRequirementChecker {
    private final String qnameOfConstant = Type.CONTENT_CONSTANT.getQNameAsString();
    Supplier<AppianObjectServiceFacade> aosSupplier;

    public ConstantsIcfRequirementChecker(final Supplier<AppianObjectServiceFacade> aosSupplier) {
        this.aosSupplier = aosSupplier;
    }

    /**
     * Will check to see if a list of package objects require ICF. All values of package objects are checked to
     * see if they require an ICF property for the object.
     *
     * @param packageObjects The list of package objects to check.
     * @return True if an ICF is required, otherwise false.
     */
    @Override
    public boolean isIcfRequiredForObjects(List<PackageObject> packageObjects) {
        Map<String, List<PackageObject>> packageObjectsGroupedByType =
                packageObjects.stream().collect(Collectors.groupingBy(PackageObject::getObjectType));

        final List<PackageObject> constantsOnly = Optional.ofNullable(
                packageObjectsGroupedByType.get(qnameOfConstant)
        ).orElseGet(Collections::emptyList);
        // An ICF need among constants ends the check here, before any later checker in the chain
        // runs.
        if(doConstantsRequireIcf(constantsOnly)) {
            return true;
        }

        return super.isIcfRequiredForObjects(packageObjects);
    }

    /**
     * The facade is obtained only when there is at least one constant, so an empty list never
     * builds a script context.
     */
    boolean doConstantsRequireIcf(final List<PackageObject> constants) {
        if(constants.isEmpty()) {
            return false;
        }
        AppianObjectServiceFacade aos = aosSupplier.get();
        List<TypedUuid> constantTypedUuids = constants.stream()
                .map(po -> new TypedUuid(IaType.CONSTANT, po.getObjectUuid()))
                .collect(Collectors.toList());
        // Only the UUID and environment-specific flag are requested, which is all the check below
        // reads.
        Map<String, Dictionary> objectPropertiesMap = aos.getAll(constantTypedUuids,
                new ObjectPropertyName[] {ObjectPropertyName.UUID, ObjectPropertyName.IS_ENVIRONMENT_SPECIFIC});
        // An ICF is required as soon as any of the constants is environment specific.
        return objectPropertiesMap.values().stream().anyMatch(
                dictionary -> dictionary.getValue(ObjectPropertyName.IS_ENVIRONMENT_SPECIFIC.getParameterName())
                        .booleanValue());
    }
}
