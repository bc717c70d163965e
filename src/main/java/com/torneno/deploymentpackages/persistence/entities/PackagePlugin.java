package com.torneno.deploymentpackages.persistence.entities;

/**
 * A plug-in key in a package. The setters chain, so a new instance from
 * PackageService.packagePluginBuilder() is its own builder.
 */
public class PackagePlugin {
  /**
   * Filled when a plug-in is read from the store; adding plug-ins uses only the key.
   */
  private Long packageId;
  private String pluginKey;

  public Long getPackageId() {
    return packageId;
  }

  public PackagePlugin setPackageId(Long packageId) {
    this.packageId = packageId;
    return this;
  }

  public String getPluginKey() {
    return pluginKey;
  }

  public PackagePlugin setPluginKey(String pluginKey) {
    this.pluginKey = pluginKey;
    return this;
  }

  /**
   * Returns this same instance rather than a copy.
   */
  public PackagePlugin build() {
    return this;
  }
}
