/*
 * Stand-in for the platform's page of query results, with the total count; QNAME names its
 * record form (see DataSubsetImpl.toCoreValue).
 */
package com.torneno.suiteapi.common.paging;

import com.torneno.core.expr.portable.Type;

import java.util.List;

import javax.xml.namespace.QName;

public interface DataSubset<T, I> {
    QName QNAME = Type.registerRecordType(new QName(Type.SYS_NS, "DataSubset"),
            "startIndex", "batchSize", "sort", "totalCount", "data", "identifiers").getQName();

    List<T> getData();

    List<I> getIdentifiers();

    int getTotalCount();

    int getStartIndex();

    int getBatchSize();

    List<SortInfo> getSort();
}
