/*
 * Turns a reaction's argument dictionary into a list of package objects and hands it to the
 * subclass's activatePackage, which applies the change to the package named by pkgUuid. The
 * objects come from the objectDictionaries argument, converted through PackageUtil. When that
 * argument is empty and pkgUuidsToAddFrom holds a value, they come instead from the stored
 * contents of each listed package. Subclasses supply the reaction key and activatePackage, and
 * share packageService, the ICF checker and getUserUuid.
 */
package com.torneno.deploymentpackages.functions.persistence;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.deploymentpackages.functions.util.PackageUtil;
import com.torneno.deploymentpackages.icf.IcfRequirementChecker;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.security.auth.SecurityContextProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

/**
 * Abstract functionality for reactions that update package object contents (add and remove)
 */
public abstract class AbstractAddRemovePackageObjectsReaction implements ContextDependentReactionFunction {

  /**
   * Keys read from the argument dictionary; skipIcfStatusUpdate may be absent, in which case it
   * counts as false.
   */
  public static final String PKG_UUID = "pkgUuid";
  public static final String OBJECT_DICTIONARIES = "objectDictionaries";
  public static final String PKG_UUIDS_TO_ADD_FROM = "pkgUuidsToAddFrom";
  public static final String SKIP_ICF_STATUS_UPDATE = "skipIcfStatusUpdate";

  protected final PackageService packageService;
  private final SecurityContextProvider securityContextProvider;
  protected final IcfRequirementChecker icfRequirementChecker;
  protected AbstractAddRemovePackageObjectsReaction(PackageService packageService, SecurityContextProvider securityContextProvider, IcfRequirementChecker icfRequirementChecker) {
    this.packageService = packageService;
    this.securityContextProvider = securityContextProvider;
    this.icfRequirementChecker = icfRequirementChecker;
  }

  /**
   * Collects the objects to add or remove, either from the given object dictionaries or from the contents
   * of other packages, and applies them to the package
   *
   * @param args
   * 
   * @return false if there was nothing to apply, otherwise the result of activatePackage
   */
  public Value activate(Value[] args, AppianScriptContext appianScriptContext) {
    ImmutableDictionary argMap = (ImmutableDictionary) args[0].getValue();
    String pkgUuid = argMap.get(PKG_UUID).toString();

    // True only when the pkgUuidsToAddFrom key is present and its value is not null; an absent key
    // leaves it false.
    Boolean isAddPkgContents = Boolean.FALSE;
    if (argMap.get(PKG_UUIDS_TO_ADD_FROM) != null) {
      isAddPkgContents = !argMap.get(PKG_UUIDS_TO_ADD_FROM).isNull();
    }

    List<PackageObject> objectsList = null;
    Dictionary[] objectDictionaries = (Dictionary[]) argMap.get(OBJECT_DICTIONARIES).getValue();
    // Non-empty objectDictionaries win: source packages are read only when no dictionaries were
    // given, so passing both ignores pkgUuidsToAddFrom.
    if (objectDictionaries == null || objectDictionaries.length == 0) {
      if (Boolean.TRUE.equals(isAddPkgContents)) {
        objectsList = getObjectsForPackages((String[]) argMap.get(PKG_UUIDS_TO_ADD_FROM).getValue());
      }
    }
    else {
      objectsList = PackageUtil.convertDesignObjectsIntoPackageObjects(objectDictionaries, packageService);
    }
    boolean skipIcfStatusUpdate = argMap.containsKey(SKIP_ICF_STATUS_UPDATE) && argMap.get(SKIP_ICF_STATUS_UPDATE).booleanValue();

    // Returns FALSE without reaching the subclass only when there are no objects and no source
    // packages were named. Naming source packages that hold nothing still calls activatePackage,
    // with an empty list. When neither input is given, objectsList is still null here and this
    // check returns FALSE.
    return CollectionUtils.isEmpty(objectsList) && !isAddPkgContents ? Value.FALSE : activatePackage(objectsList, pkgUuid, skipIcfStatusUpdate);
  }

  /**
   * Concatenates the objects of each listed package in order and skips uuids that match no
   * package, so a null array or only unknown uuids give an empty list. Example: a uuid whose
   * package holds 3 objects plus one unknown uuid gives 3 objects. A uuid listed twice adds its
   * objects twice.
   */
  private List<PackageObject> getObjectsForPackages(String[] pkgUuids) {
    if (pkgUuids == null) {
      return Collections.emptyList();
    }
    return Arrays.stream(pkgUuids).map(pkgUuid -> {
      Package pkg = packageService.getByUuid(pkgUuid);
      if (pkg == null) {
        return Collections.<PackageObject>emptyList();
      }
      return packageService.getPackageObjects(pkg.getId());
    })
    .flatMap(Collection::stream)
    .collect(Collectors.toList());
  }

  /**
   * Get current user uuid
   *
   * @return user uuid
   */
  String getUserUuid() {
    return securityContextProvider.get().getUserUuid();
  }

  /**
   * Applies objectsList to the package pkgUuid and returns the reaction result; the list can be
   * empty when source packages were named but held no objects.
   */
  protected abstract Value activatePackage(List<PackageObject> objectsList, String pkgUuid, boolean skipIcfStatusUpdate);
}
