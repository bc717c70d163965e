package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.security.PackageAccess;
import com.torneno.security.auth.SecurityContextProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Returns a boolean indicating that a user has permission to edit the packages (by way of administering their containing applications)
 */
public class ArePackagesEditable extends Function {
  /** Function name */
  public static final String FN_NAME = "dpkg_persistence_arePackagesEditable";

  /** Function ID */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final String[] KEYWORDS = new String[] { "pkgUuids" };

  private final PackageService packageService;
  private final SecurityContextProvider securityContextProvider;
  private final PackageAccess packageAccess;

  public ArePackagesEditable(PackageService packageService, SecurityContextProvider securityContextProvider, PackageAccess packageAccess) {
    this.packageService = packageService;
    this.securityContextProvider = securityContextProvider;
    this.packageAccess = packageAccess;
    setKeywords(KEYWORDS);
  }

  /**
   * @param evalPath
   * @param value
   * @param context
   *
   * @return Boolean value of true if the user is an admin on the list of package Uuids that are provided
   */
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Exactly one argument is required.
    check(value, KEYWORDS.length, KEYWORDS.length);

    Value<String[]> pkgUuidsVal = Type.LIST_OF_STRING.cast(value[0], context.getSession());
    String[] pkgUuids = pkgUuidsVal.getValue();
    // An empty or null list means false, not vacuously true.
    if (pkgUuids == null || pkgUuids.length == 0) {
      return Value.FALSE;
    }
    // Duplicates are removed first so the size comparison below is not thrown off by repeats.
    Set<String> packageUuids = new HashSet<>(Arrays.asList(pkgUuids));

    String userUuid = securityContextProvider.get().getUserUuid();
    Set<String> validatedPkgUuids = packageAccess.batchCanEdit(packageUuids, userUuid, packageService);

    // True only when every distinct uuid passed the edit check.
    return validatedPkgUuids.size() == packageUuids.size() ? Value.TRUE : Value.FALSE;
  }
}
