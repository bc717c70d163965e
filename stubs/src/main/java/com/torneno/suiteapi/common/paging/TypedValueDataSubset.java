/*
 * Stand-in for the platform's page of query results held as typed values.
 */
package com.torneno.suiteapi.common.paging;

import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class TypedValueDataSubset extends DataSubsetImpl<TypedValue, TypedValue> {
    public TypedValueDataSubset(int startIndex, int batchSize, List<SortInfo> sort, int totalCount,
            List<TypedValue> data, List<TypedValue> identifiers) {
        super(startIndex, batchSize, sort, totalCount, data, identifiers);
    }
}
