package com.torneno.deploymentpackages.util;

/**
 * Thrown when a package was changed by someone else since the caller read it.
 */
public class ConcurrentPackageModificationException extends Exception {
  /**
   * Checked, so callers must handle the conflict. The message names the package uuid.
   */
  public ConcurrentPackageModificationException(String pkgUuid) {
    super("Package " + pkgUuid + " was modified concurrently");
  }
}
