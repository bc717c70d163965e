/*
 * Stand-in for the platform's object query function: selects the design objects named by "on" (see
 * Select) that the context's user may see, keeps those matching the "query" filter (type.cdt.Query
 * shape), sorts and pages them by "pagingInfo" ({startIndex, batchSize, sort}), and returns the page
 * as a DataSubset: typed ids as data, uuids as identifiers.
 */
package com.torneno.expr.server.fn.object;

import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.QueryCdtToBeanConverterImpl;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.AppianObjectService.DesignObject;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContext;
import com.torneno.object.selector.SelectUnion;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.type.cdt.Query;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ObjectGet extends Function {
    public ObjectGet() {
        setKeywords(new String[] {"on", "pagingInfo", "query"});
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) {
        check(values, 1, 3);
        Criteria criteria = query(values.length > 2 ? values[2] : null).getCriteria();
        PagingInfo paging = query(values.length > 1 && values[1] != null
                ? Type.MAP.valueOf(ImmutableDictionary.of(Map.of("pagingInfo", values[1]))) : null).getPagingInfo();
        List<DesignObject> selected = new SelectUnion(Select.getSelector(new Value[] {values[0]}))
                .performSelectTransform(new SelectContext(context)).getReferences().stream()
                .filter(DesignObject.class::isInstance).map(DesignObject.class::cast)
                .filter(o -> criteria == null || criteria.matches(o::get)).collect(Collectors.toList());
        for (SortInfo sort : Lists.reverse(paging.getSort())) {
            Comparator<DesignObject> order = Comparator.comparing(o -> (Comparable) o.get(sort.getField()),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            selected.sort(sort.isAscending() ? order : order.reversed());
        }
        int from = Math.min(Math.max(paging.getStartIndex() - 1, 0), selected.size());
        List<DesignObject> page = selected.subList(from,
                paging.getBatchSize() < 0 ? selected.size() : Math.min(selected.size(), from + paging.getBatchSize()));
        return DataSubsetImpl.toCoreValue(new DataSubsetImpl<>(paging.getStartIndex(), paging.getBatchSize(), paging.getSort(),
                selected.size(),
                page.stream().map(o -> new Value(Type.getType(o.typeId()), o.id().intValue())).collect(Collectors.toList()),
                page.stream().map(o -> Type.STRING.valueOf(o.uuid())).collect(Collectors.toList())));
    }

    private static TypedValueQuery query(Value value) {
        return QueryCdtToBeanConverterImpl.getInstance().convert(new Query(value == null ? null : value.toTypedValue(), null));
    }
}
