/*
 * Immutable record of one dpkg_package_db_script row. PackageService reads these rows in seq
 * order, and when it rewrites a package's scripts, a document that stays keeps its creator and
 * time from here.
 */
package com.torneno.deploymentpackages.persistence.entities;

import com.torneno.ag.ExtendedUserService;
import com.torneno.type.refs.UserRef;

/**
 * A database script document attached to a package, with who attached it and when.
 */
public class PackageDbScript {
  private final Long packageId;
  private final Long ddlDocId;
  private final String createdByUserUuid;
  private final Long createdTs;

  public PackageDbScript(Long packageId, Long ddlDocId, String createdByUserUuid, Long createdTs) {
    this.packageId = packageId;
    this.ddlDocId = ddlDocId;
    this.createdByUserUuid = createdByUserUuid;
    this.createdTs = createdTs;
  }

  public Long getPackageId() {
    return packageId;
  }

  public Long getDdlDocId() {
    return ddlDocId;
  }

  public String getCreatedByUserUuid() {
    return createdByUserUuid;
  }

  /**
   * Looks the user up by uuid on every call; the result is not kept.
   */
  public UserRef getCreatedByUser() {
    return ExtendedUserService.getUserByUuid(createdByUserUuid);
  }

  public Long getCreatedTs() {
    return createdTs;
  }
}
