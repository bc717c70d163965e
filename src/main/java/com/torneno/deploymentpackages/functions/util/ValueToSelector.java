/*
 * Wraps one value in a one-element array and returns the selectors that Select.getSelector builds
 * from it.
 */
package com.torneno.deploymentpackages.functions.util;

import com.torneno.core.expr.portable.Value;
import com.torneno.object.selector.Select;

import java.util.List;

public class ValueToSelector {
  public List<Select> getSelector(Value value) {
    return Select.getSelector(new Value[]{value});
  }
}
