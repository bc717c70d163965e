package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.persistence.service.PackageService;

/**
 * Returns the number of packages that belong to an application
 */
public class CountPackagesByAppUuid extends Function {
  /** Function name */
  public static final String FN_NAME = "dpkg_persistence_countPackagesByAppUuid";

  /** Function ID */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final PackageService packageService;
  private static final String[] KEYWORDS = new String[] { "appUuid" };

  public CountPackagesByAppUuid(PackageService packageService) {
    this.packageService = packageService;
    setKeywords(KEYWORDS);
  }

  /**
   * Evaluates the application uuid passed to check the count of packages for that application
   * 
   * @param evalPath
   * @param value
   * @param context
   * 
   * @return integer value count of packages for an application
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, KEYWORDS.length, KEYWORDS.length);
    // The argument may be wrapped in a variant and is unwrapped before the cast.
    String appUuid = (String) Devariant.devariant(value[0]).getValue();
    // The long count is narrowed to int for the integer type.
    return Type.INTEGER.valueOf((int) packageService.countByAppUuid(appUuid));
  }

}
