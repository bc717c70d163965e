/*
 * Resolves a package uuid argument into the package and its stored objects and leaves the shape of
 * the returned value to the subclass, through transformData and nullValue. eval first asks
 * PackageAccess whether the package may be viewed, then loads the package and, by its id, its
 * objects. A PackageDoesNotExistException from the access check, a denied view or a failed lookup
 * each yield the subclass's null value instead of an error.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.functions.util.PackageDtoUtils;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.security.PackageAccess;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;

import java.util.List;

/**
 * Abstract evaluation for getting a package description type dto
 * 
 */
public abstract class AbstractGetPackageContents extends Function {
  private final PackageService packageService;
  PackageDtoUtils packageDtoUtils;
  PackageAccess packageAccess;

  protected AbstractGetPackageContents(PackageDtoUtils packageDtoUtils, PackageService packageService,
      PackageAccess packageAccess) {
    this.packageService = packageService;
    this.packageDtoUtils = packageDtoUtils;
    this.packageAccess = packageAccess;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    String pkgUuid = (String) value[0].getValue();
    boolean canViewPackage;
    try {
      canViewPackage = packageAccess.canView(pkgUuid, packageService);
    } catch (PackageDoesNotExistException e) {
      return nullValue();
    }
    Package pkg = packageService.getByUuid(pkgUuid);
    // Both checks are needed: the lookup is separate from the access check and can return null,
    // and objects are fetched only when viewing is allowed.
    if (canViewPackage && pkg != null) {
      Long pkgId = pkg.getId();
      List<PackageObject> packageObjects = packageService.getPackageObjects(pkgId);
      return transformData(pkg, packageObjects);
    }
    return nullValue();
  }

  /**
   * Transforms a Package and a list of PackageObject instances into a return type
   * 
   * @param pkg
   * @param packageObjects
   * @return return type
   */
  protected abstract Value transformData(Package pkg, List<PackageObject> packageObjects);

  /**
   * Return null value
   * 
   * @return appianscript null value
   */
  protected abstract Value nullValue();


}
