/*
 * Static helper that turns design-object dictionaries into PackageObject entities built through
 * PackageService.
 */
package com.torneno.deploymentpackages.functions.util;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.deploymentpackages.persistence.service.PackageService;

import java.util.ArrayList;
import java.util.List;

public final class PackageUtil {
  private PackageUtil() {
  }

  public static List<PackageObject> convertDesignObjectsIntoPackageObjects(Dictionary[] objectDictionaries, PackageService packageService) {
    List<PackageObject> packageObjects = new ArrayList<>(objectDictionaries.length);
    for (Dictionary objectDictionary : objectDictionaries) {
      // The UUID is the dictionary's "uuid" value in string form. The object type is the QName of
      // the "id" value's type after devariant unwraps any variant wrapper.
      String uuid = objectDictionary.getValue("uuid").toString();
      Value idValue = Devariant.devariant(objectDictionary.getValue("id"));
      String typeQName = idValue.getType().getQNameAsString();

      packageObjects.add(packageService.packageObjectBuilder()
        .setObjectType(typeQName)
        .setObjectUuid(uuid)
        .build());
      }

    return packageObjects;
  }
}
