/*
 * Copies name, description, project-management URL and the include-app-config flag from a DTO onto
 * a package entity, changing that entity in place. No other field of the entity is touched, so
 * ids, timestamps, version, owners and ICF data keep their stored values.
 */
package com.torneno.deploymentpackages.functions.util;

import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.type.cdt.value.PackageDto;

public class PackageModifier {
  private final PackageDto pkgWithUserModifications;

  public PackageModifier(PackageDto pkgWithUserModifications) {
    this.pkgWithUserModifications = pkgWithUserModifications;
  }

  public void updateFieldsChangedByUser(Package pkgFromDatabase) {
    pkgFromDatabase.setName(pkgWithUserModifications.getName());
    pkgFromDatabase.setDescription(pkgWithUserModifications.getDescription());
    pkgFromDatabase.setProjMgmtUrl(pkgWithUserModifications.getProjMgmtUrl());
    pkgFromDatabase.setIncludeAppConfig(pkgWithUserModifications.isIncludeAppConfig());
  }
}
