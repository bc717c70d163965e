package com.torneno.deploymentpackages.persistence.entities;

/**
 * A design object in a package: its uuid and the QName string of its type. The setters chain, so
 * a new instance from PackageService.packageObjectBuilder() is its own builder.
 */
public class PackageObject {
  private String objectUuid;
  /**
   * Stored and compared as plain text, for example when deleting by uuid and type.
   */
  private String objectType;

  public String getObjectUuid() {
    return objectUuid;
  }

  public PackageObject setObjectUuid(String objectUuid) {
    this.objectUuid = objectUuid;
    return this;
  }

  public String getObjectType() {
    return objectType;
  }

  public PackageObject setObjectType(String objectType) {
    this.objectType = objectType;
    return this;
  }

  /**
   * Returns this same instance rather than a copy.
   */
  public PackageObject build() {
    return this;
  }

  @Override
  public String toString() {
    // Gives the type, then one space, then the uuid.
    return objectType + " " + objectUuid;
  }
}
