/*
 * Stand-in for the platform's page of query results; toCoreValue gives its record form, with the
 * data and identifiers (values or typed values) as lists of variants.
 */
package com.torneno.common.paging;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class DataSubsetImpl<T, I> implements DataSubset<T, I> {
    private static final Type<Record> SORT_INFO = Type.registerRecordType(new QName(Type.SYS_NS, "SortInfo"), "field", "ascending");

    private final int startIndex;
    private final int batchSize;
    private final List<SortInfo> sort;
    private final int totalCount;
    private final List<T> data;
    private final List<I> identifiers;

    public DataSubsetImpl(int startIndex, int batchSize, List<SortInfo> sort, int totalCount, List<T> data, List<I> identifiers) {
        this.startIndex = startIndex;
        this.batchSize = batchSize;
        this.sort = sort;
        this.totalCount = totalCount;
        this.data = data;
        this.identifiers = identifiers;
    }

    public static Value<Record> toCoreValue(DataSubset<?, ?> subset) {
        Type<Record> type = Type.getType(DataSubset.QNAME);
        Map<String, Value> fields = new LinkedHashMap<>();
        fields.put("startIndex", Type.INTEGER.valueOf(subset.getStartIndex()));
        fields.put("batchSize", Type.INTEGER.valueOf(subset.getBatchSize()));
        fields.put("sort", SORT_INFO.listOf().valueOf(subset.getSort().stream()
                .map(s -> new Record(SORT_INFO, Map.of("field", Type.STRING.valueOf(s.getField()),
                        "ascending", s.isAscending() ? Value.TRUE : Value.FALSE)))
                .toArray(Record[]::new)));
        fields.put("totalCount", Type.INTEGER.valueOf(subset.getTotalCount()));
        fields.put("data", toList(subset.getData()));
        fields.put("identifiers", toList(subset.getIdentifiers()));
        return type.valueOf(new Record(type, fields));
    }

    private static Value toList(List<?> items) {
        return Type.LIST.valueOf(items.stream()
                .map(item -> item instanceof TypedValue
                        ? new Variant(Type.getType(((TypedValue) item).getInstanceType()), ((TypedValue) item).getValue())
                        : new Variant((Value) item))
                .toArray(Variant[]::new));
    }

    @Override
    public List<T> getData() {
        return data;
    }

    @Override
    public List<I> getIdentifiers() {
        return identifiers;
    }

    @Override
    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public List<SortInfo> getSort() {
        return sort;
    }
}
