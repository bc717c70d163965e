/*
 * Holds one dpkg_package row as PackageService reads and writes it. The PACKAGE row mapper fills
 * every field through the chained setters, and packageParams reads the fields back under the
 * column names. create assigns the uuid, both user fields, version 1 and the id. Every later save
 * through PackageService raises the version by one, and the concurrent update methods compare that
 * version with the caller's copy.
 */
package com.torneno.deploymentpackages.persistence.entities;

/**
 * A deployment package of one application. Times are epoch milliseconds and users are user uuids.
 * The setters chain, so a new instance from PackageService.packageBuilder() is its own builder.
 */
public class Package {
  /**
   * Assigned by PackageService.create as the largest stored id plus one; it stays null until then.
   */
  private Long id;
  private String uuid;
  private String appUuid;
  private String name;
  private String description;
  private String projMgmtUrl;
  private String dataSourceUuid;
  private boolean includeAppConfig;
  /**
   * Null when the package has no ICF document. The package metrics count packages with an ICF by
   * this field alone, whatever icfStatus says.
   */
  private Long icfDocumentId;
  /**
   * Must not be null when the package is written, because packageParams stores its byte index; the
   * default makes a freshly built package store index 0.
   */
  private PackageIcfStatus icfStatus = PackageIcfStatus.NOT_PRESENT;
  private String createdByUserUuid;
  private Long createdTs;
  private String modifiedByUserUuid;
  private Long modifiedTs;
  /**
   * Set to 1 on create and raised by one on each save. The concurrent script and data-source
   * updates refuse a caller whose copy holds a different value.
   */
  private Long version;

  public Long getId() {
    return id;
  }

  public Package setId(Long id) {
    this.id = id;
    return this;
  }

  public String getUuid() {
    return uuid;
  }

  public Package setUuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  public String getAppUuid() {
    return appUuid;
  }

  public Package setAppUuid(String appUuid) {
    this.appUuid = appUuid;
    return this;
  }

  public String getName() {
    return name;
  }

  public Package setName(String name) {
    this.name = name;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public Package setDescription(String description) {
    this.description = description;
    return this;
  }

  public String getProjMgmtUrl() {
    return projMgmtUrl;
  }

  public Package setProjMgmtUrl(String projMgmtUrl) {
    this.projMgmtUrl = projMgmtUrl;
    return this;
  }

  public String getDataSourceUuid() {
    return dataSourceUuid;
  }

  public Package setDataSourceUuid(String dataSourceUuid) {
    this.dataSourceUuid = dataSourceUuid;
    return this;
  }

  public boolean getIncludeAppConfig() {
    return includeAppConfig;
  }

  /** A null flag counts as false. */
  public Package setIncludeAppConfig(Boolean includeAppConfig) {
    this.includeAppConfig = Boolean.TRUE.equals(includeAppConfig);
    return this;
  }

  public Long getIcfDocumentId() {
    return icfDocumentId;
  }

  public Package setIcfDocumentId(Long icfDocumentId) {
    this.icfDocumentId = icfDocumentId;
    return this;
  }

  public PackageIcfStatus getIcfStatus() {
    return icfStatus;
  }

  public Package setIcfStatus(PackageIcfStatus icfStatus) {
    this.icfStatus = icfStatus;
    return this;
  }

  public String getCreatedByUserUuid() {
    return createdByUserUuid;
  }

  public Package setCreatedByUserUuid(String createdByUserUuid) {
    this.createdByUserUuid = createdByUserUuid;
    return this;
  }

  public Long getCreatedTs() {
    return createdTs;
  }

  public Package setCreatedTs(Long createdTs) {
    this.createdTs = createdTs;
    return this;
  }

  public String getModifiedByUserUuid() {
    return modifiedByUserUuid;
  }

  public Package setModifiedByUserUuid(String modifiedByUserUuid) {
    this.modifiedByUserUuid = modifiedByUserUuid;
    return this;
  }

  public Long getModifiedTs() {
    return modifiedTs;
  }

  public Package setModifiedTs(Long modifiedTs) {
    this.modifiedTs = modifiedTs;
    return this;
  }

  public Long getVersion() {
    return version;
  }

  public Package setVersion(Long version) {
    this.version = version;
    return this;
  }

  /**
   * Returns the same instance, so a setter chain can end in build() without any copy.
   */
  public Package build() {
    return this;
  }
}
