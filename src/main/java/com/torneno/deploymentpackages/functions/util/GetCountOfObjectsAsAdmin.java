/*
 * Keyword-only expression function that returns the total count of an object query, evaluated with
 * administrator rights. It swaps the caller's service context for the administrator context and
 * rejects selections it does not allow. It then delegates the query to ObjectGet and reads
 * totalCount from a DataSubset result. The caller's context is put back in a finally block, so it
 * is restored on success and on any exception.
 */
package com.torneno.deploymentpackages.functions.util;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.fn.object.ObjectGet;
import com.torneno.object.selector.SelectContents;
import com.torneno.object.selector.SelectContext;
import com.torneno.object.selector.SelectId;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.ProcessRef;
import com.torneno.type.refs.UserRef;

import java.util.Arrays;

public class GetCountOfObjectsAsAdmin extends Function {
  public static final String FN_NAME = "dpkg_util_getCountOfObjectsAsAdminBackend";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Order matters: the incoming values are matched to these names by position, so value[0] is
   * "on", value[1] is "pagingInfo" and value[2] is "query".
   */
  private static final String[] KEYWORDS = {"on", "pagingInfo", "query"};

  private final ObjectGet objectGet;
  private final ValueToSelector valueToSelector;

  /**
   * Only this constructor registers the keywords; the package-private one below takes its
   * collaborators from the caller and does not call setKeywords.
   */
  public GetCountOfObjectsAsAdmin() {
    setKeywords(KEYWORDS);
    objectGet = new ObjectGet();
    valueToSelector = new ValueToSelector();
  }

  GetCountOfObjectsAsAdmin(ObjectGet objectGet, ValueToSelector valueToSelector) {
    this.objectGet = objectGet;
    this.valueToSelector = valueToSelector;
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
    ServiceContext initialServiceContext = context.getServiceContext();
    try {
      // The admin context is set before the selection check because isInvalidSelection resolves
      // selectors through a SelectContext built on this same context, so that resolution also runs
      // as administrator.
      context.setServiceContext(ServiceContextFactory.getAdministratorServiceContext());
      if(isInvalidSelection(value[0], context)) {
        throw new AppianRuntimeException(ErrorCode.INSUFFICIENT_PRIVILEGES);
      }
      // copyOf keeps one keyword per passed value. With two values the result is {"on",
      // "pagingInfo"}. With more than three values the extra slots are null.
      String[] usedKeywords = Arrays.copyOf(KEYWORDS, value.length);
      Value result = objectGet.eval0(evalPath, usedKeywords, value, context);
      // Only a DataSubset result has a count to read. Null or any other type yields integer 0.
      if (result != null && result.getType() == Type.getType(DataSubset.QNAME)) {
        Record recordResult = (Record) result.getValue();
        return recordResult.getValue("totalCount");
      }
      return Type.INTEGER.valueOf(0);
    } finally {
      context.setServiceContext(initialServiceContext);
    }
  }

  /**
   * A selection is rejected if any selector is neither a SelectId nor a SelectContents whose type
   * is APPLICATION. It is also rejected if resolving any selector yields a process or user
   * reference. So only plain ids and application contents that contain no processes or users are
   * counted.
   */
  private boolean isInvalidSelection(Value value, AppianScriptContext context) {
    return valueToSelector.getSelector(value).stream().anyMatch(selector -> {
      return !(selector instanceof SelectId) && (!(selector instanceof SelectContents) || !AppianTypeLong.APPLICATION.equals(((SelectContents) selector).getType().getTypeId()))
          || selector.performSelectTransform(new SelectContext(context)).getReferences().stream().anyMatch(ref -> ref instanceof ProcessRef || ref instanceof UserRef);
    });
  }

  /**
   * Positional calls always fail, so this function works only when called with keyword arguments,
   * which go through eval0.
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[]{this.name});
  }
}
