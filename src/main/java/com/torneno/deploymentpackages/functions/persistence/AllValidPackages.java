package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Returns a boolean indicating if there is a package with the same uuid for each element in a set of package uuids
 */
public class AllValidPackages extends Function {
  /** Function name */
  public static final String FN_NAME = "dpkg_persistence_allValidPackages";

  /** Function ID */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final PackageService packageService;
  private static final String[] KEYWORDS = new String[] { "pkgUuids" };

  public AllValidPackages(PackageService packageService) {
    this.packageService = packageService;
    setKeywords(KEYWORDS);
  }

  /**
   * Evaluates each package uuid passed to check whether it is a valid package or not
   * 
   * @param evalPath
   * @param value
   * @param context
   * 
   * @return boolean value whether all packages exist or not
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Duplicate uuids collapse, so repeated entries are checked once.
    Set<String> pkgUuids = Sets.newHashSet((String[]) value[0].getValue());
    boolean allPkgsValid = packageService.allPackagesValid(pkgUuids);

    return allPkgsValid ? Value.TRUE : Value.FALSE;
  }

}
