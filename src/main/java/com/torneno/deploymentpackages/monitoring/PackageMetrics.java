/*
 * Turns package statistics into rows for a CSV metrics log. The enum's declaration order sets the
 * column order in both places: the layout's header is "Timestamp" followed by each column label,
 * and getStatsAsList produces values in that same order, so header and values line up. The layout
 * is built with a numeric timestamp format, and the value list itself holds no timestamp. Adding,
 * removing or reordering an enum constant changes the header and every logged row together.
 */
package com.torneno.deploymentpackages.monitoring;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;
import com.torneno.deploymentpackages.persistence.service.PackageMetricsStats;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class PackageMetrics {

  /**
   * Private constructor, because only the static members are used.
   */
  private PackageMetrics() {}

  /**
   * Each constant pairs a header label with the stats getter that yields its value. The constant's
   * position fixes its column, so new columns go where they should appear in the output.
   */
  private enum PackageColumn {
    NUMBER_OF_APPLICATIONS("Number of Applications", PackageMetricsStats::getNumberOfApplicationsWithPackages),
    NUMBER_OF_PACKAGES("Number of Packages", PackageMetricsStats::getNumberOfPackages),
    PACKAGES_WITHOUT_DESCRIPTION("Packages without Description", PackageMetricsStats::getPackagesWithoutDescription),
    PACKAGES_WITHOUT_A_TICKET("Packages without a Ticket", PackageMetricsStats::getPackagesWithoutTicket),
    PACKAGES_WITH_COMMON_OBJECTS("Packages with common objects", PackageMetricsStats::getPackagesWithCommonObjects),
    OLDEST_PACKAGE("Oldest package", PackageMetricsStats::getOldestPackage),
    USERS_CREATING_PACKAGES("Users Creating Packages", PackageMetricsStats::getUsersCreatingPackages),
    APPS_WITH_LESS_THAN_10_PACKAGES("Apps with between 1 and 9 packages", PackageMetricsStats::getAppsWithLessThan10Packages),
    APPS_WITH_10_TO_49("Apps with between 10 and 49 packages", PackageMetricsStats::getAppsWithBetween10And49Packages),
    APPS_WITH_50_TO_100("Apps with between 50 and 100 packages", PackageMetricsStats::getAppsWithBetween50And100Packages),
    MAX_PACKAGES_COUNT("Maximum Packages Count", PackageMetricsStats::getMaximumPackagesCount),
    PACKAGES_WITH_LESS_THAN_10("Packages with between 1 and 9 objects", PackageMetricsStats::getPackagesWithLessThan10Objects),
    PACKAGES_WITH_10_TO_49("Packages with between 10 and 49 objects", PackageMetricsStats::getPackagesWithBetween10And49Objects),
    PACKAGES_WITH_50_TO_99("Packages with between 50 and 99 objects", PackageMetricsStats::getPackagesWithBetween50And99Objects),
    PACKAGES_WITH_100_TO_499("Packages with between 100 and 499 objects",
        PackageMetricsStats::getPackagesWithBetween100And499Objects),
    PACKAGES_WITH_500_TO_999("Packages with between 500 and 999 objects",
        PackageMetricsStats::getPackagesWithBetween500And999Objects),
    PACKAGES_WITH_MORE_THAN_999("Packages with more than 999 objects", PackageMetricsStats::getPackagesWithMoreThan999Objects),
    MAX_OBJECT_COUNT("Maximum Objects Count", PackageMetricsStats::getMaximumObjectsCount),
    PACKAGES_WITH_1_SCRIPT("Number of packages with just one database script", PackageMetricsStats::getPackagesWith1Script),
    PACKAGES_WITH_2_TO_5_SCRIPTS("Packages with between 2 and 5 database scripts", PackageMetricsStats::getPackagesWithBetween2And5Scripts),
    PACKAGES_WITH_6_TO_10_SCRIPTS("Packages with between 6 and 10 database scripts", PackageMetricsStats::getPackagesWithBetween6And10Scripts),
    PACKAGES_WITH_GREATER_THAN_10_SCRIPTS("Packages with greater than 10 database scripts",
        PackageMetricsStats::getPackagesWithGreaterThan10Scripts),
    PACKAGES_WITH_MAX_SCRIPTS("Largest number of scripts in a package", PackageMetricsStats::getMaxScriptsForAnyPackage),
    PACKAGES_WITH_1_PLUGIN("Packages with 1 plug-in", PackageMetricsStats::getPackagesWith1Plugin),
    PACKAGES_WITH_2_TO_5_PLUGINS("Packages with between 2 and 5 plug-ins", PackageMetricsStats::getPackagesWithBetween2And5Plugins),
    PACKAGES_WITH_6_TO_10_PLUGINS("Packages with between 6 and 10 plug-ins", PackageMetricsStats::getPackagesWithBetween6And10Plugins),
    PACKAGES_WITH_GREATER_THAN_10_PLUGINS("Packages with 11 or more plug-ins", PackageMetricsStats::getPackagesWithMoreThan10Plugins),
    PACKAGES_WITH_MAX_PLUGINS("Maximum Plug-ins Count", PackageMetricsStats::getMaxPluginsForAnyPackage),
    PACKAGES_WITH_APP_CONFIG("Packages with application configurations", PackageMetricsStats::getPackagesWithAppConfig),
    PACKAGES_WITHOUT_APP_CONFIG("Packages without application configurations", PackageMetricsStats::getPackagesWithoutAppConfig),
    PACKAGES_WITH_ICF("Packages with an ICF", PackageMetricsStats::getPackagesWithIcf);

    private final String label;
    /**
     * Typed to return Object so getters of any return type fit in one list, with primitive results
     * boxed.
     */
    private final Function<PackageMetricsStats, Object> dataRetriever;

    PackageColumn(final String label, final Function<PackageMetricsStats, Object> dataRetriever) {
      this.label = label;
      this.dataRetriever = dataRetriever;
    }

    public String getColumnName() {
      return this.label;
    }

    /**
     * Applies the stored getter to the given stats. A null stats object makes the method reference
     * throw NullPointerException.
     */
    Object getDataForColumn(final PackageMetricsStats data) {
      return dataRetriever.apply(data);
    }
  }

  public static class Layout extends CsvLayout {
    public Layout () {
      // The helper is static because it runs as an argument to super(), before any instance method
      // may be called. Column names are therefore fixed once, when the layout is constructed.
      super(generateColumnNames(), CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
    }

    private static List<String> generateColumnNames() {
      final List<String> columns = Lists.newArrayList();
      // "Timestamp" is the first header column. With 31 enum constants, the header has 32 names.
      columns.add("Timestamp");
      for (PackageColumn column : PackageColumn.values()) {
        columns.add(column.getColumnName());
      }
      return columns;
    }
  }

  /**
   * Package-private. It builds the values in enum order with no timestamp entry, so it returns 31
   * values against the header's 32 names.
   */
  static List<Object> getStatsAsList (final PackageMetricsStats stats) {
    final List<Object> dataList = new ArrayList<>();
    // values() returns constants in declaration order, the same order generateColumnNames uses.
    for (PackageColumn column : PackageColumn.values()) {
      dataList.add(column.getDataForColumn(stats));
    }
    return dataList;
  }
}
