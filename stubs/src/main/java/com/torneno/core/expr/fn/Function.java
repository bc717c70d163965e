/*
 * Stand-in for the platform's expression function: positional calls through eval, keyword calls
 * through eval0, which orders the values by the function's keywords.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.Serializable;
import java.util.Arrays;

public abstract class Function implements Serializable {
    protected String name = getClass().getSimpleName();
    private String[] keywords = new String[0];

    public abstract Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context);

    public Value eval0(EvalPath evalPath, String[] keywords, Value[] values, AppianScriptContext context) {
        if (keywords == null) {
            return eval(evalPath, values, context);
        }
        Value[] ordered = new Value[this.keywords.length];
        int count = 0;
        for (int i = 0; i < keywords.length; i++) {
            int at = Arrays.asList(this.keywords).indexOf(keywords[i]);
            if (at < 0) {
                throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] {name});
            }
            ordered[at] = values[i];
            count = Math.max(count, at + 1);
        }
        return eval(evalPath, Arrays.copyOf(ordered, count), context);
    }

    protected void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected void check(Value[] values, int min, int max) {
        ParameterCountException.check(values, min, max);
    }

    public ResourceBoundCategory getResourceBoundCategory() {
        return ResourceBoundCategory.CPU;
    }
}
