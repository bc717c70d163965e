package com.torneno.deploymentpackages.functions.plugins;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.analysis.index.IaType;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Checks input IDs and returns only the IDs whose type can be indexed.
 */
public class FilterIaTypeFunction extends Function {

    private static final long serialVersionUID = 1L;
    private static final String[] KEYWORDS = {"typeIds"};
    public static final Id FN_ID = new Id(Domain.SYS, "dpkg_plugins_filterIaType");
    /**
     * Transient, so it is not serialized with the function; it is filled in the constructor.
     */
    private final transient Set<Long> iaTypeIds;

    public FilterIaTypeFunction() {
        setKeywords(KEYWORDS);

        // Convert all the IaType qnames to type IDs once when the function is initialized
        // Store the type ID as a set for runtime O(1) lookups of type IDs to check if they can be indexed
        iaTypeIds = Arrays.stream(IaType.values())
                .map(iaType -> Type.getType(iaType.getQname()).getTypeId())
                .collect(Collectors.toSet());
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) {
        check(value, KEYWORDS.length, KEYWORDS.length);

        // Only a list of variants is filtered; every other input passes through as is.
        if (value[0].getValue() instanceof Variant[]) {
            final Variant[] ids = (Variant []) value[0].getValue();
            // Keeps the input order; returns an empty list when no ID matches.
            final Variant[] filteredIds = Arrays.stream(ids).filter(this::isIaType).toArray(Variant[]::new);
            return Type.LIST_OF_VARIANT.valueOf(filteredIds);
        } else {
            // Anything other than a list of variants is returned unchanged
            return value[0];
        }
    }

    /**
     * Checks if a single id is a type that can be indexed.
     * @param variant the id to check
     * @return true if the id can be indexed
     */
    private boolean isIaType(Variant variant) {
        long typeId = variant.getType().getTypeId();

        // A value wrapped in a plain variant reports the variant type, which is never an IaType,
        // so the inner type is checked instead. Only one level is unwrapped.
        if (Type.VARIANT.getTypeId() == typeId) {
            // Sometimes a raw variant is passed. Get the actual type that is under the variant
            // Assume that getValue on the unwrapped variant is never another variant
            typeId = ((Variant) variant.getValue()).getType().getTypeId();
        }

        return iaTypeIds.contains(typeId);
    }
}
