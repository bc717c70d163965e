/*
 * Stand-in for the platform's query value, read by QueryCdtToBeanConverterImpl. Its plainest shape
 * is a map (or a record with these fields), every key optional:
 *   filter: {field, operator, value}  (operators: see TypedValueQuery.TypedValueBuilder.FilterOpLiteral)
 *   logicalExpression: {operator: "AND" | "OR", filters: [filter...], logicalExpressions: [...]}
 *   pagingInfo: {startIndex (1-based, default 1), batchSize (default -1 = all), sort: {field, ascending} or a list}
 * With both filter and logicalExpression, both must match. Types come from the type registry, so
 * the type service is not consulted.
 */
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

public class Query {
    private final TypedValue typedValue;

    public Query(TypedValue typedValue, TypeService typeService) {
        this.typedValue = typedValue;
    }

    public TypedValue getTypedValue() {
        return typedValue;
    }
}
