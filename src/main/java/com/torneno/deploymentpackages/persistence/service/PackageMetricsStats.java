/*
 * Collects the figures of PackageService.getPackageMetricsStats. The fields are package-private so
 * that method, in the same package, assigns them directly; the getters only read them back.
 */
package com.torneno.deploymentpackages.persistence.service;

/**
 * Package statistics over the whole database, filled by PackageService.getPackageMetricsStats().
 * Ranges are inclusive; the oldest package is its creation time in epoch milliseconds (0 when
 * there are no packages).
 */
public class PackageMetricsStats {
  /**
   * packagesWithoutDescription and packagesWithoutTicket count blank descriptions and blank
   * project management URLs. packagesWithCommonObjects counts packages that share an object uuid
   * with another package, whatever the type. usersCreatingPackages counts distinct creator uuids.
   */
  long numberOfApplicationsWithPackages, numberOfPackages, packagesWithoutDescription, packagesWithoutTicket,
      packagesWithCommonObjects, oldestPackage, usersCreatingPackages;
  /**
   * Buckets over packages per application, counting only applications that have packages: 1-9,
   * 10-49 and 50-100. An application with more than 100 packages is in none of them and shows only
   * through maximumPackagesCount.
   */
  long appsWithLessThan10Packages, appsWithBetween10And49Packages, appsWithBetween50And100Packages, maximumPackagesCount;
  /**
   * Buckets over objects per package. A package with no objects is in none, so the six buckets add
   * up to the packages that hold objects: 12 packages of which 2 are empty give a sum of 10.
   */
  long packagesWithLessThan10Objects, packagesWithBetween10And49Objects, packagesWithBetween50And99Objects,
      packagesWithBetween100And499Objects, packagesWithBetween500And999Objects, packagesWithMoreThan999Objects,
      maximumObjectsCount;
  /**
   * Script buckets are 1, 2-5, 6-10 and 11 or more; packages without scripts are not counted in
   * any. The plug-in buckets below use the same bounds.
   */
  long packagesWith1Script, packagesWithBetween2And5Scripts, packagesWithBetween6And10Scripts,
      packagesWithGreaterThan10Scripts, maxScriptsForAnyPackage;
  long packagesWith1Plugin, packagesWithBetween2And5Plugins, packagesWithBetween6And10Plugins,
      packagesWithMoreThan10Plugins, maxPluginsForAnyPackage;
  /**
   * packagesWithoutAppConfig is numberOfPackages minus packagesWithAppConfig. packagesWithIcf
   * counts packages with an ICF document id, whatever their ICF status.
   */
  long packagesWithAppConfig, packagesWithoutAppConfig, packagesWithIcf;

  public long getNumberOfApplicationsWithPackages() { return numberOfApplicationsWithPackages; }
  public long getNumberOfPackages() { return numberOfPackages; }
  public long getPackagesWithoutDescription() { return packagesWithoutDescription; }
  public long getPackagesWithoutTicket() { return packagesWithoutTicket; }
  public long getPackagesWithCommonObjects() { return packagesWithCommonObjects; }
  public long getOldestPackage() { return oldestPackage; }
  public long getUsersCreatingPackages() { return usersCreatingPackages; }
  public long getAppsWithLessThan10Packages() { return appsWithLessThan10Packages; }
  public long getAppsWithBetween10And49Packages() { return appsWithBetween10And49Packages; }
  public long getAppsWithBetween50And100Packages() { return appsWithBetween50And100Packages; }
  public long getMaximumPackagesCount() { return maximumPackagesCount; }
  public long getPackagesWithLessThan10Objects() { return packagesWithLessThan10Objects; }
  public long getPackagesWithBetween10And49Objects() { return packagesWithBetween10And49Objects; }
  public long getPackagesWithBetween50And99Objects() { return packagesWithBetween50And99Objects; }
  public long getPackagesWithBetween100And499Objects() { return packagesWithBetween100And499Objects; }
  public long getPackagesWithBetween500And999Objects() { return packagesWithBetween500And999Objects; }
  public long getPackagesWithMoreThan999Objects() { return packagesWithMoreThan999Objects; }
  public long getMaximumObjectsCount() { return maximumObjectsCount; }
  public long getPackagesWith1Script() { return packagesWith1Script; }
  public long getPackagesWithBetween2And5Scripts() { return packagesWithBetween2And5Scripts; }
  public long getPackagesWithBetween6And10Scripts() { return packagesWithBetween6And10Scripts; }
  public long getPackagesWithGreaterThan10Scripts() { return packagesWithGreaterThan10Scripts; }
  public long getMaxScriptsForAnyPackage() { return maxScriptsForAnyPackage; }
  public long getPackagesWith1Plugin() { return packagesWith1Plugin; }
  public long getPackagesWithBetween2And5Plugins() { return packagesWithBetween2And5Plugins; }
  public long getPackagesWithBetween6And10Plugins() { return packagesWithBetween6And10Plugins; }
  public long getPackagesWithMoreThan10Plugins() { return packagesWithMoreThan10Plugins; }
  public long getMaxPluginsForAnyPackage() { return maxPluginsForAnyPackage; }
  public long getPackagesWithAppConfig() { return packagesWithAppConfig; }
  public long getPackagesWithoutAppConfig() { return packagesWithoutAppConfig; }
  public long getPackagesWithIcf() { return packagesWithIcf; }
}
