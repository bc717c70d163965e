package com.torneno.deploymentpackages.persistence.service;

import java.util.Set;

/**
 * The script document ids that an update added to and removed from a package.
 */
public class PackageDbScriptUpdateResults {
  /**
   * The constructor stores the sets it is given without copying them. PackageService passes them
   * in input order.
   */
  public final Set<Long> addedDocumentIds;
  public final Set<Long> deletedDocumentIds;

  public PackageDbScriptUpdateResults(Set<Long> addedDocumentIds, Set<Long> deletedDocumentIds) {
    this.addedDocumentIds = addedDocumentIds;
    this.deletedDocumentIds = deletedDocumentIds;
  }
}
