/*
 * Stand-in for the platform's converter from a query value (shape: see type.cdt.Query) to the
 * query bean with its criteria and paging.
 */
package com.torneno.common.query;

import com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral;
import com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class QueryCdtToBeanConverterImpl {
    private static final QueryCdtToBeanConverterImpl INSTANCE = new QueryCdtToBeanConverterImpl();

    private QueryCdtToBeanConverterImpl() {
    }

    public static QueryCdtToBeanConverterImpl getInstance() {
        return INSTANCE;
    }

    public TypedValueQuery convert(Query query) {
        TypedValue tv = query.getTypedValue();
        Map<String, Value> q = fields(tv == null ? null : Type.getType(tv.getInstanceType()).valueOf(tv.getValue()));
        List<Criteria> criteria = new ArrayList<>();
        if (!isNull(q.get("filter"))) {
            criteria.add(filter(fields(q.get("filter"))));
        }
        if (!isNull(q.get("logicalExpression"))) {
            criteria.add(logicalExpression(fields(q.get("logicalExpression"))));
        }
        Criteria all = criteria.isEmpty() ? null : criteria.size() == 1 ? criteria.get(0) : new LogicalOp(true, criteria);
        return new TypedValueQuery(all, pagingInfo(fields(q.get("pagingInfo"))));
    }

    private Criteria filter(Map<String, Value> f) {
        Value literal = f.get("value");
        return new FilterOpLiteral(f.get("field").toString(), f.get("operator").toString(),
                isNull(literal) ? null : literal.toTypedValue());
    }

    private Criteria logicalExpression(Map<String, Value> e) {
        List<Criteria> operands = new ArrayList<>();
        items(e.get("filters")).forEach(f -> operands.add(filter(fields(f))));
        items(e.get("logicalExpressions")).forEach(l -> operands.add(logicalExpression(fields(l))));
        return new LogicalOp(isNull(e.get("operator")) || !"OR".equalsIgnoreCase(e.get("operator").toString().trim()), operands);
    }

    private PagingInfo pagingInfo(Map<String, Value> p) {
        List<SortInfo> sort = items(p.get("sort")).stream().map(this::fields)
                .map(s -> new SortInfo(s.get("field").toString(), isNull(s.get("ascending")) || s.get("ascending").booleanValue()))
                .toList();
        return new PagingInfo(intOr(p.get("startIndex"), 1), intOr(p.get("batchSize"), -1), sort);
    }

    private static int intOr(Value v, int defaultValue) {
        return isNull(v) ? defaultValue : (int) v.longValue();
    }

    private static boolean isNull(Value v) {
        return v == null || v.isNull();
    }

    /** The fields of a record, map or dictionary value, variants unwrapped; none for a null value. */
    private Map<String, Value> fields(Value value) {
        Map<String, Value> fields = new HashMap<>();
        Object storage = value == null ? null : Devariant.devariant(value).getValue();
        Map<String, Value> given = storage instanceof Record ? ((Record) storage).asMap()
                : storage instanceof Dictionary ? ((Dictionary) storage).asMap() : Map.of();
        given.forEach((k, v) -> fields.put(k, Devariant.devariant(v)));
        return fields;
    }

    /** The items of a list value; a single value is one item. */
    private List<Value> items(Value value) {
        List<Value> items = new ArrayList<>();
        if (isNull(value)) {
            return items;
        }
        if (!(value.getValue() instanceof Object[])) {
            items.add(value);
            return items;
        }
        for (Object item : (Object[]) value.getValue()) {
            items.add(item instanceof Value ? Devariant.devariant((Value) item) : new Value(value.getType().getElementType(), item));
        }
        return items;
    }
}
