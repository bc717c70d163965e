package com.torneno.deploymentpackages.util;

/**
 * Thrown when a package uuid names no stored package.
 */
public class PackageDoesNotExistException extends Exception {
  /**
   * Checked. With uuid "abc" the message reads "Package abc does not exist".
   */
  public PackageDoesNotExistException(String pkgUuid) {
    super("Package " + pkgUuid + " does not exist");
  }
}
