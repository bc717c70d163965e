/*
 * Reads and writes dpkg_package and its object, script and plug-in tables through named-parameter
 * JDBC. Rows are mapped with the static row mappers, and packages are bound through packageParams
 * under the COLUMNS names. Methods that edit one package go through editable, which rereads the
 * package by uuid and checks the current user's administer right. They end with save, which stamps
 * the modifier, the time and a version one higher. query and execute, used by most statements,
 * skip the database whenever a parameter is an empty collection.
 */
package com.torneno.deploymentpackages.persistence.service;

import static java.util.stream.Collectors.counting;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.common.query.Criteria;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageDbScript;
import com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.deploymentpackages.persistence.entities.PackagePlugin;
import com.torneno.deploymentpackages.util.ConcurrentPackageModificationException;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.content.ContentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Stores packages with their objects, database scripts and plug-ins in the platform database.
 * Reads check no rights. Writes need an existing package (else PackageDoesNotExistException) whose
 * application the current user administers (else PrivilegeException); they record the modifying
 * user and time and raise the package's version.
 */
public class PackageService {
  /**
   * The column order here sets both the INSERT placeholders and the UPDATE assignments. Each name
   * must match a key in packageParams and a column read by PACKAGE, so a new column needs all
   * three.
   */
  private static final String COLUMNS = "id,uuid,app_uuid,name,description,proj_mgmt_url,data_source_uuid,"
      + "include_app_config,icf_document_id,icf_status,created_by,created_ts,modified_by,modified_ts,version";
  /**
   * Each comma becomes ",:" and a colon is put in front, so "id,uuid,..." turns into
   * ":id,:uuid,...".
   */
  private static final String INSERT = "INSERT INTO dpkg_package (" + COLUMNS + ") VALUES (:" + COLUMNS.replace(",", ",:") + ")";
  /**
   * skip(1) drops id, giving "uuid = :uuid, app_uuid = :app_uuid, ..." for every other column,
   * while id only selects the row.
   */
  private static final String UPDATE = "UPDATE dpkg_package SET "
      + Arrays.stream(COLUMNS.split(",")).skip(1).map(c -> c + " = :" + c).collect(joining(", ")) + " WHERE id = :id";
  /**
   * Ends at "p." so callers append a dpkg_package column and its condition, for example "uuid IN
   * (:uuids)".
   */
  private static final String SCRIPTS_OF_PACKAGES =
      "SELECT s.* FROM dpkg_package_db_script s JOIN dpkg_package p ON p.id = s.package_id WHERE p.";

  private static final RowMapper<Long> LONG = (rs, i) -> rs.getLong(1);
  private static final RowMapper<String> STRING = (rs, i) -> rs.getString(1);
  /**
   * getLong and getBoolean give 0 and false for SQL NULL, so only icf_document_id, which is read
   * with getObject, can come back null. An icf_status byte outside the enum's indexes makes
   * PackageIcfStatus.valueOf throw IllegalArgumentException.
   */
  private static final RowMapper<Package> PACKAGE = (rs, i) -> new Package()
      .setId(rs.getLong("id"))
      .setUuid(rs.getString("uuid"))
      .setAppUuid(rs.getString("app_uuid"))
      .setName(rs.getString("name"))
      .setDescription(rs.getString("description"))
      .setProjMgmtUrl(rs.getString("proj_mgmt_url"))
      .setDataSourceUuid(rs.getString("data_source_uuid"))
      .setIncludeAppConfig(rs.getBoolean("include_app_config"))
      .setIcfDocumentId((Long) rs.getObject("icf_document_id"))
      .setIcfStatus(PackageIcfStatus.valueOf(rs.getByte("icf_status")))
      .setCreatedByUserUuid(rs.getString("created_by"))
      .setCreatedTs(rs.getLong("created_ts"))
      .setModifiedByUserUuid(rs.getString("modified_by"))
      .setModifiedTs(rs.getLong("modified_ts"))
      .setVersion(rs.getLong("version"));
  private static final RowMapper<PackageObject> OBJECT = (rs, i) -> new PackageObject()
      .setObjectUuid(rs.getString("object_uuid"))
      .setObjectType(rs.getString("object_type"));
  /**
   * seq is not kept on the entity; script order comes only from the ORDER BY seq of the queries.
   */
  private static final RowMapper<PackageDbScript> SCRIPT = (rs, i) -> new PackageDbScript(
      rs.getLong("package_id"), rs.getLong("ddl_doc_id"), rs.getString("created_by"), rs.getLong("created_ts"));
  private static final RowMapper<PackagePlugin> PLUGIN = (rs, i) -> new PackagePlugin()
      .setPackageId(rs.getLong("package_id"))
      .setPluginKey(rs.getString("plugin_key"));

  private final NamedParameterJdbcTemplate jdbc;

  public PackageService(NamedParameterJdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  public Package packageBuilder() {
    return new Package();
  }

  public PackageObject packageObjectBuilder() {
    return new PackageObject();
  }

  public PackagePlugin packagePluginBuilder() {
    return new PackagePlugin();
  }

  /** The package, or null when the uuid names none. */
  public Package getByUuid(String uuid) {
    return first(query("SELECT * FROM dpkg_package WHERE uuid = :uuid", PACKAGE, "uuid", uuid));
  }

  public List<Package> getByUuids(Collection<String> uuids) {
    return query("SELECT * FROM dpkg_package WHERE uuid IN (:uuids)", PACKAGE, "uuids", uuids);
  }

  public List<Package> get(Collection<Long> ids) {
    return query("SELECT * FROM dpkg_package WHERE id IN (:ids)", PACKAGE, "ids", ids);
  }

  /** The application's package with this name, compared without case, or null. */
  public Package getByName(String name, String appUuid) {
    // Both sides are lowered, so "Release" matches a stored "release". If several rows match, the
    // first one the database returns is taken.
    return first(query("SELECT * FROM dpkg_package WHERE app_uuid = :app AND LOWER(name) = LOWER(:name)", PACKAGE,
        "app", appUuid, "name", name));
  }

  public long countByAppUuid(String appUuid) {
    // COUNT(*) always yields exactly one row, which get(0) reads; an application with no packages
    // gives 0.
    return query("SELECT COUNT(*) FROM dpkg_package WHERE app_uuid = :app", LONG, "app", appUuid).get(0);
  }

  public List<String> getAllPackageAppUuids() {
    return query("SELECT DISTINCT app_uuid FROM dpkg_package ORDER BY app_uuid", STRING);
  }

  /**
   * Compares how many uuids resolve with the set's size, so every uuid must name a package. An
   * empty set gives true: no query runs, and 0 equals 0.
   */
  public boolean allPackagesValid(Set<String> uuids) {
    return getByUuids(uuids).size() == uuids.size();
  }

  /** The uuid of the application's package that the current user modified last, or null. */
  public String getLastModifiedForCurrentUser(String appUuid) {
    // Newest modified_ts comes first, and ties go to the higher id. Every save sets modified_by,
    // so this is the package the user last edited or created.
    return first(query("SELECT uuid FROM dpkg_package WHERE app_uuid = :app AND modified_by = :user "
        + "ORDER BY modified_ts DESC, id DESC", STRING, "app", appUuid, "user", currentUserUuid()));
  }

  /** The names of the application's packages that start with the prefix, compared without case. */
  public Set<String> getPackagesByStartOfName(String prefix, String appUuid) {
    // Filters in Java. regionMatches ignores case and fails when a name is shorter than the
    // prefix, so prefix "rel" keeps "Release 1" but not "re". An empty prefix keeps every name.
    return query("SELECT name FROM dpkg_package WHERE app_uuid = :app", STRING, "app", appUuid).stream()
        .filter(name -> name != null && name.regionMatches(true, 0, prefix, 0, prefix.length()))
        .collect(toSet());
  }

  /**
   * The application's packages that match the criteria (all when null), sorted by the paging
   * info's sort fields (entity property names such as name, createdTs, modifiedTs) and cut to its
   * page (zero-based start, batch size -1 for all); the identifiers are the package uuids.
   */
  public DataSubset<Package, String> queryPackagesByAppUuid(Criteria criteria, PagingInfo pagingInfo, String appUuid) {
    // Loads all of the application's packages in id order and tests each against the criteria
    // through its bean properties. The id order stays the base order, because List.sort is stable
    // and keeps it among equal sort keys.
    List<Package> pkgs = query("SELECT * FROM dpkg_package WHERE app_uuid = :app ORDER BY id", PACKAGE, "app", appUuid)
        .stream()
        .filter(pkg -> criteria == null || criteria.matches(new BeanWrapperImpl(pkg)::getPropertyValue))
        .collect(toList());
    List<SortInfo> sort = pagingInfo.getSort();
    if (sort != null) {
      // Starts from a comparator that calls everything equal, so each sort field can be chained
      // with thenComparing, with the first field deciding first.
      Comparator<Package> order = (a, b) -> 0;
      for (SortInfo sortInfo : sort) {
        Function<Package, Object> property = pkg -> new BeanWrapperImpl(pkg).getPropertyValue(sortInfo.getField());
        // compare puts null values first; reversed() on a descending field puts them last.
        Comparator<Package> byField = (a, b) -> compare(property.apply(a), property.apply(b));
        order = order.thenComparing(sortInfo.isAscending() ? byField : byField.reversed());
      }
      pkgs.sort(order);
    }
    // Clipping keeps subList in range. With 12 matches, start 10 and batch size 5, the end becomes
    // 12 and the page holds 2. Batch size -1 takes the rest from start, and 0 gives an empty page.
    int start = Math.min(pagingInfo.getStartIndex(), pkgs.size());
    int batchSize = pagingInfo.getBatchSize();
    List<Package> page = new ArrayList<>(pkgs.subList(start,
        batchSize < 0 || batchSize > pkgs.size() - start ? pkgs.size() : start + batchSize));
    // Passes the requested start, not the clipped one, and pkgs.size(), the match count before
    // paging; the identifiers are the page's uuids.
    return new DataSubsetImpl<>(pagingInfo.getStartIndex(), batchSize, sort, pkgs.size(), page,
        page.stream().map(Package::getUuid).collect(toList()));
  }

  public List<PackageObject> getPackageObjects(Long pkgId) {
    return query("SELECT * FROM dpkg_package_object WHERE package_id = :id ORDER BY object_type, object_uuid", OBJECT,
        "id", pkgId);
  }

  public List<PackageDbScript> getPackageDbScripts(Long pkgId) {
    return query("SELECT * FROM dpkg_package_db_script WHERE package_id = :id ORDER BY seq", SCRIPT, "id", pkgId);
  }

  public List<PackageDbScript> getPackageDbScripts(Collection<String> pkgUuids) {
    return query(SCRIPTS_OF_PACKAGES + "uuid IN (:uuids) ORDER BY s.package_id, s.seq", SCRIPT, "uuids", pkgUuids);
  }

  public List<PackageDbScript> getPackageDbScriptsByAppUuids(Collection<String> appUuids) {
    return query(SCRIPTS_OF_PACKAGES + "app_uuid IN (:apps) ORDER BY s.package_id, s.seq", SCRIPT, "apps", appUuids);
  }

  /** Each existing package of the uuids, in their order, with its scripts. */
  public List<Pair<Package, List<PackageDbScript>>> getPackageDbScriptsByPkgUuids(List<String> pkgUuids) {
    return withContents(pkgUuids, this::getPackageDbScripts);
  }

  public List<PackagePlugin> getPackagePlugins(Long pkgId) {
    return query("SELECT * FROM dpkg_package_plugin WHERE package_id = :id ORDER BY plugin_key", PLUGIN, "id", pkgId);
  }

  /** Each existing package of the uuids, in their order, with its plug-ins. */
  public List<Pair<Package, List<PackagePlugin>>> getPackagePluginsByPkgUuids(List<String> pkgUuids) {
    return withContents(pkgUuids, this::getPackagePlugins);
  }

  /** Package id to its number of objects; packages without objects are absent. */
  public Map<Long, Long> getPackageObjectCountsForPackages(Collection<Long> pkgIds) {
    return counts("dpkg_package_object", pkgIds);
  }

  public Map<Long, Long> getDbScriptCountsForPackages(Collection<Long> pkgIds) {
    return counts("dpkg_package_db_script", pkgIds);
  }

  public Map<Long, Long> getPackagePluginCountsForPackages(Collection<Long> pkgIds) {
    return counts("dpkg_package_plugin", pkgIds);
  }

  /**
   * Stores a new package made by the current user, who must be able to view its application. It
   * gets a new id and uuid and version 1; its times are kept when set, else now.
   */
  public Package create(Package pkg) throws PrivilegeException {
    // Creating needs only the view right on the application, while edits and deletes need the
    // administer right.
    String user = currentUserUuid();
    if (!contentService().canViewApplication(pkg.getAppUuid(), user)) {
      throw new PrivilegeException("User " + user + " may not view application " + pkg.getAppUuid());
    }
    long now = System.currentTimeMillis();
    // Overwrites any uuid, creator, modifier and version the caller set; the id is assigned below.
    pkg.setUuid(UUID.randomUUID().toString()).setCreatedByUserUuid(user).setModifiedByUserUuid(user).setVersion(1L);
    if (pkg.getCreatedTs() == null) {
      pkg.setCreatedTs(now);
    }
    if (pkg.getModifiedTs() == null) {
      pkg.setModifiedTs(now);
    }
    // Ids are the largest stored id plus one, or 1 for an empty table. The lock makes that read
    // and the insert one step for threads sharing this class, so two such creates do not take the
    // same id.
    synchronized (PackageService.class) {
      pkg.setId(query("SELECT COALESCE(MAX(id), 0) + 1 FROM dpkg_package", LONG).get(0));
      jdbc.update(INSERT, packageParams(pkg));
    }
    return pkg;
  }

  /** Reads the package, applies the change and writes it back. */
  public void update(String pkgUuid, Consumer<Package> change) throws PrivilegeException, PackageDoesNotExistException {
    // The consumer edits the freshly reread row, not a caller's copy. save then writes every
    // column except id, so any field the consumer changes is stored.
    Package pkg = editable(pkgUuid);
    change.accept(pkg);
    save(pkg);
  }

  /**
   * Runs the existence check and the administer check of a write without writing anything.
   */
  public void validateCanEditPackage(String pkgUuid) throws PrivilegeException, PackageDoesNotExistException {
    editable(pkgUuid);
  }

  /** Deletes those of the packages that the current user may edit; returns how many. */
  public long deleteByUuid(Collection<String> pkgUuids) {
    // Unknown uuids and packages the user may not administer are skipped silently. With no ids
    // left, execute runs no statement and returns 0.
    List<Long> ids = getByUuids(pkgUuids).stream().filter(this::canEdit).map(Package::getId).collect(toList());
    return execute("DELETE FROM dpkg_package WHERE id IN (:ids)", "ids", ids);
  }

  /** Cleanup of deleted applications: no rights are checked. */
  public void deletePackagesByAppUuids(Collection<String> appUuids) {
    execute("DELETE FROM dpkg_package WHERE app_uuid IN (:apps)", "apps", appUuids);
  }

  /**
   * Cleanup of deleted objects: removes them from every package, with no rights checked; returns
   * the ids of the packages that held any of them.
   */
  public Set<Long> deletePackageObjectsByUuidAndType(List<PackageObject> objects) {
    // Each object costs a select, which collects its package ids, and then a delete; both match
    // uuid and type together. An empty list returns an empty set.
    Set<Long> pkgIds = new HashSet<>();
    for (PackageObject object : objects) {
      Object[] params = { "uuid", object.getObjectUuid(), "type", object.getObjectType() };
      String where = " FROM dpkg_package_object WHERE object_uuid = :uuid AND object_type = :type";
      pkgIds.addAll(query("SELECT package_id" + where, LONG, params));
      execute("DELETE" + where, params);
    }
    return pkgIds;
  }

  /** Adds the objects that the package does not hold yet. */
  public void addPackageObjects(String pkgUuid, List<PackageObject> objects) throws PrivilegeException, PackageDoesNotExistException {
    Package pkg = editable(pkgUuid);
    // Duplicates are judged by uuid alone. present.add is false for a uuid already stored or
    // earlier in the list, so the stored type, or the first type given, wins.
    Set<String> present = getPackageObjects(pkg.getId()).stream().map(PackageObject::getObjectUuid).collect(toSet());
    for (PackageObject object : objects) {
      if (present.add(object.getObjectUuid())) {
        execute("INSERT INTO dpkg_package_object (package_id, object_uuid, object_type) VALUES (:id, :uuid, :type)",
            "id", pkg.getId(), "uuid", object.getObjectUuid(), "type", object.getObjectType());
      }
    }
    // save runs even when nothing was inserted, so the version rises on every call.
    save(pkg);
  }

  /** Removes the objects (by uuid); returns the objects the package still holds. */
  public List<PackageObject> removePackageObjects(String pkgUuid, List<PackageObject> objects)
      throws PrivilegeException, PackageDoesNotExistException {
    Package pkg = editable(pkgUuid);
    for (PackageObject object : objects) {
      // Matches by uuid only, ignoring the type; a uuid not in the package deletes nothing.
      execute("DELETE FROM dpkg_package_object WHERE package_id = :id AND object_uuid = :uuid",
          "id", pkg.getId(), "uuid", object.getObjectUuid());
    }
    save(pkg);
    return getPackageObjects(pkg.getId());
  }

  /** Adds the plug-in keys that the package does not hold yet; returns its number of plug-ins. */
  public int addPackagePlugins(String pkgUuid, List<PackagePlugin> plugins) throws PrivilegeException, PackageDoesNotExistException {
    Package pkg = editable(pkgUuid);
    Set<String> present = getPackagePlugins(pkg.getId()).stream().map(PackagePlugin::getPluginKey).collect(toSet());
    for (PackagePlugin plugin : plugins) {
      if (present.add(plugin.getPluginKey())) {
        execute("INSERT INTO dpkg_package_plugin (package_id, plugin_key) VALUES (:id, :key)",
            "id", pkg.getId(), "key", plugin.getPluginKey());
      }
    }
    save(pkg);
    // Returns the stored keys plus the new distinct ones: stored {a, b} with input [b, c, c]
    // inserts c once and returns 3.
    return present.size();
  }

  public void removePackagePlugins(String pkgUuid, List<PackagePlugin> plugins) throws PrivilegeException, PackageDoesNotExistException {
    Package pkg = editable(pkgUuid);
    for (PackagePlugin plugin : plugins) {
      execute("DELETE FROM dpkg_package_plugin WHERE package_id = :id AND plugin_key = :key",
          "id", pkg.getId(), "key", plugin.getPluginKey());
    }
    save(pkg);
  }

  /**
   * Makes the updated document ids, in their order, the package's scripts. The caller's package and
   * original ids are what it read: when the version or the scripts have changed since, it throws
   * ConcurrentPackageModificationException. Returns the ids added to and removed from the package.
   */
  public PackageDbScriptUpdateResults updateDbScriptForPackageConcurrent(Package pkg, List<Long> originalDocIds,
      List<Long> updatedDocIds) throws PrivilegeException, PackageDoesNotExistException, ConcurrentPackageModificationException {
    Package stored = editable(pkg.getUuid());
    Map<Long, PackageDbScript> scripts = scriptsByDocId(stored.getId());
    // The original ids are compared as a set, so their order and repeats do not matter. Any script
    // added or removed since the read throws, and so does any other save that raised the version.
    if (!Objects.equals(stored.getVersion(), pkg.getVersion()) || !scripts.keySet().equals(new HashSet<>(originalDocIds))) {
      throw new ConcurrentPackageModificationException(pkg.getUuid());
    }
    // Example: stored [1, 2, 3] and updated [3, 4, 1] give added {4} and deleted {2}. added keeps
    // the updated order, and deleted keeps the stored seq order.
    Set<Long> added = new LinkedHashSet<>(updatedDocIds);
    added.removeAll(scripts.keySet());
    Set<Long> deleted = new LinkedHashSet<>(scripts.keySet());
    deleted.removeAll(updatedDocIds);
    // For that example, replaceScripts writes 3, 4, 1 as seq 0, 1, 2. Documents 3 and 1 keep their
    // creator and time, and 4 gets the current user and now.
    replaceScripts(stored.getId(), scripts, updatedDocIds);
    save(stored);
    return new PackageDbScriptUpdateResults(added, deleted);
  }

  /**
   * Sets the data source and appends the script documents (when not null) if the package's version
   * is still the caller's, else throws ConcurrentPackageModificationException.
   */
  public void updateDataSourceForPackageConcurrent(Package pkg, String dataSourceUuid, List<Long> dbScriptDocIds)
      throws PrivilegeException, PackageDoesNotExistException, ConcurrentPackageModificationException {
    Package stored = editable(pkg.getUuid());
    // Only the version is compared here; the stored scripts are not checked against the caller's.
    if (!Objects.equals(stored.getVersion(), pkg.getVersion())) {
      throw new ConcurrentPackageModificationException(pkg.getUuid());
    }
    // null leaves the scripts untouched. A list, even an empty one, rewrites them with its ids
    // appended after the stored ones.
    if (dbScriptDocIds != null) {
      Map<Long, PackageDbScript> scripts = scriptsByDocId(stored.getId());
      List<Long> docIds = new ArrayList<>(scripts.keySet());
      // Repeats collapse in replaceScripts, so an id already present keeps its place: stored [5,
      // 6] plus [6, 7] become 5, 6, 7.
      docIds.addAll(dbScriptDocIds);
      replaceScripts(stored.getId(), scripts, docIds);
    }
    save(stored.setDataSourceUuid(dataSourceUuid));
  }

  /** Every figure that the package metrics log, over all packages. */
  public PackageMetricsStats getPackageMetricsStats() {
    PackageMetricsStats s = new PackageMetricsStats();
    List<Package> pkgs = query("SELECT * FROM dpkg_package", PACKAGE);
    // Applications without packages never appear in this grouping, so every count in perApp is at
    // least 1.
    Collection<Long> perApp = pkgs.stream().collect(groupingBy(Package::getAppUuid, counting())).values();
    // With null ids, counts covers every package. Packages without rows in a table are absent, so
    // zero never enters the buckets below.
    Collection<Long> objects = counts("dpkg_package_object", null).values();
    Collection<Long> scripts = counts("dpkg_package_db_script", null).values();
    Collection<Long> plugins = counts("dpkg_package_plugin", null).values();
    s.numberOfApplicationsWithPackages = perApp.size();
    s.numberOfPackages = pkgs.size();
    s.packagesWithoutDescription = pkgs.stream().filter(p -> StringUtils.isBlank(p.getDescription())).count();
    s.packagesWithoutTicket = pkgs.stream().filter(p -> StringUtils.isBlank(p.getProjMgmtUrl())).count();
    // For each object row, the EXISTS looks for a row with the same uuid in another package;
    // DISTINCT counts each such package once.
    s.packagesWithCommonObjects = query("SELECT COUNT(DISTINCT o.package_id) FROM dpkg_package_object o WHERE EXISTS "
        + "(SELECT 1 FROM dpkg_package_object d WHERE d.object_uuid = o.object_uuid AND d.package_id <> o.package_id)", LONG).get(0);
    // PACKAGE maps a NULL created_ts to 0, so mapToLong never unboxes null. With no packages, the
    // result is 0.
    s.oldestPackage = pkgs.stream().mapToLong(Package::getCreatedTs).min().orElse(0);
    s.usersCreatingPackages = pkgs.stream().map(Package::getCreatedByUserUuid).distinct().count();
    s.appsWithLessThan10Packages = between(perApp, 1, 9);
    s.appsWithBetween10And49Packages = between(perApp, 10, 49);
    s.appsWithBetween50And100Packages = between(perApp, 50, 100);
    s.maximumPackagesCount = max(perApp);
    s.packagesWithLessThan10Objects = between(objects, 1, 9);
    s.packagesWithBetween10And49Objects = between(objects, 10, 49);
    s.packagesWithBetween50And99Objects = between(objects, 50, 99);
    s.packagesWithBetween100And499Objects = between(objects, 100, 499);
    s.packagesWithBetween500And999Objects = between(objects, 500, 999);
    s.packagesWithMoreThan999Objects = between(objects, 1000, Long.MAX_VALUE);
    s.maximumObjectsCount = max(objects);
    s.packagesWith1Script = between(scripts, 1, 1);
    s.packagesWithBetween2And5Scripts = between(scripts, 2, 5);
    s.packagesWithBetween6And10Scripts = between(scripts, 6, 10);
    s.packagesWithGreaterThan10Scripts = between(scripts, 11, Long.MAX_VALUE);
    s.maxScriptsForAnyPackage = max(scripts);
    s.packagesWith1Plugin = between(plugins, 1, 1);
    s.packagesWithBetween2And5Plugins = between(plugins, 2, 5);
    s.packagesWithBetween6And10Plugins = between(plugins, 6, 10);
    s.packagesWithMoreThan10Plugins = between(plugins, 11, Long.MAX_VALUE);
    s.maxPluginsForAnyPackage = max(plugins);
    s.packagesWithAppConfig = pkgs.stream().filter(Package::getIncludeAppConfig).count();
    s.packagesWithoutAppConfig = s.numberOfPackages - s.packagesWithAppConfig;
    s.packagesWithIcf = pkgs.stream().filter(p -> p.getIcfDocumentId() != null).count();
    return s;
  }

  /**
   * Existence is checked before rights, so an unknown uuid gives PackageDoesNotExistException
   * whatever the user's rights. Each call rereads the row, so callers work on the stored version.
   */
  private Package editable(String pkgUuid) throws PrivilegeException, PackageDoesNotExistException {
    Package pkg = getByUuid(pkgUuid);
    if (pkg == null) {
      throw new PackageDoesNotExistException(pkgUuid);
    }
    if (!canEdit(pkg)) {
      throw new PrivilegeException("User " + currentUserUuid() + " may not edit package " + pkgUuid);
    }
    return pkg;
  }

  private boolean canEdit(Package pkg) {
    // The content service runs in the administrator context; the user being checked is the one
    // whose uuid is passed.
    return contentService().canAdministerApplication(pkg.getAppUuid(), currentUserUuid());
  }

  private void save(Package pkg) {
    // Changes the given instance in place, so a caller holding it sees the new modifier, time and
    // version, for example version 4 becoming 5.
    pkg.setModifiedByUserUuid(currentUserUuid()).setModifiedTs(System.currentTimeMillis()).setVersion(pkg.getVersion() + 1);
    jdbc.update(UPDATE, packageParams(pkg));
  }

  private Map<Long, PackageDbScript> scriptsByDocId(Long pkgId) {
    Map<Long, PackageDbScript> scripts = new LinkedHashMap<>();
    // The LinkedHashMap keeps the rows' seq order, which the appended ids and the deleted set rely
    // on.
    getPackageDbScripts(pkgId).forEach(script -> scripts.put(script.getDdlDocId(), script));
    return scripts;
  }

  /** Stores the documents as the package's scripts in this order; known ones keep creator and time. */
  private void replaceScripts(Long pkgId, Map<Long, PackageDbScript> known, Collection<Long> docIds) {
    // Deletes every script row of the package first, then reinserts them. seq restarts at 0 and
    // rises by one per distinct document, and all new scripts of one call share one timestamp.
    execute("DELETE FROM dpkg_package_db_script WHERE package_id = :id", "id", pkgId);
    long now = System.currentTimeMillis();
    int seq = 0;
    // The LinkedHashSet keeps the first occurrence of each id and drops repeats, so [7, 8, 7]
    // stores 7 and 8.
    for (Long docId : new LinkedHashSet<>(docIds)) {
      PackageDbScript script = known.get(docId);
      execute("INSERT INTO dpkg_package_db_script (package_id, ddl_doc_id, seq, created_by, created_ts) "
          + "VALUES (:id, :doc, :seq, :user, :ts)", "id", pkgId, "doc", docId, "seq", seq++,
          "user", script == null ? currentUserUuid() : script.getCreatedByUserUuid(),
          "ts", script == null ? now : script.getCreatedTs());
    }
  }

  /**
   * Runs one package query per uuid plus one content query per package found. Unknown uuids are
   * dropped, and a repeated uuid gives a repeated pair.
   */
  private <T> List<Pair<Package, List<T>>> withContents(List<String> pkgUuids, Function<Long, List<T>> contents) {
    return pkgUuids.stream()
        .map(this::getByUuid)
        .filter(Objects::nonNull)
        .map(pkg -> Pair.of(pkg, contents.apply(pkg.getId())))
        .collect(toList());
  }

  /** Package id to its number of rows in the table, for the given packages or, when null, all. */
  private Map<Long, Long> counts(String table, Collection<Long> pkgIds) {
    // With null ids, the WHERE is left out, and the null parameter is not a collection, so the
    // query covers the whole table. An empty id collection returns an empty map with no query.
    // GROUP BY gives one row per package, so toMap meets no duplicate key.
    return query("SELECT package_id, COUNT(*) FROM " + table + (pkgIds == null ? "" : " WHERE package_id IN (:ids)")
        + " GROUP BY package_id", (rs, i) -> Map.entry(rs.getLong(1), rs.getLong(2)), "ids", pkgIds)
        .stream().collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Inclusive at both ends: counts [1, 5, 9, 10] with bounds 1 and 9 give 3.
   */
  private static long between(Collection<Long> counts, long min, long max) {
    return counts.stream().filter(count -> count >= min && count <= max).count();
  }

  private static long max(Collection<Long> counts) {
    return counts.stream().mapToLong(Long::longValue).max().orElse(0);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static int compare(Object a, Object b) {
    // Orders null before any value. Non-null values are compared as Comparable, so both must be of
    // one comparable type, as values of one property are.
    return a == null ? (b == null ? 0 : -1) : b == null ? 1 : ((Comparable) a).compareTo(b);
  }

  /**
   * The keys match the COLUMNS names; the ICF status goes in as the int of its byte index.
   */
  private static MapSqlParameterSource packageParams(Package pkg) {
    return new MapSqlParameterSource()
        .addValue("id", pkg.getId())
        .addValue("uuid", pkg.getUuid())
        .addValue("app_uuid", pkg.getAppUuid())
        .addValue("name", pkg.getName())
        .addValue("description", pkg.getDescription())
        .addValue("proj_mgmt_url", pkg.getProjMgmtUrl())
        .addValue("data_source_uuid", pkg.getDataSourceUuid())
        .addValue("include_app_config", pkg.getIncludeAppConfig())
        .addValue("icf_document_id", pkg.getIcfDocumentId())
        .addValue("icf_status", (int) pkg.getIcfStatus().getIndex())
        .addValue("created_by", pkg.getCreatedByUserUuid())
        .addValue("created_ts", pkg.getCreatedTs())
        .addValue("modified_by", pkg.getModifiedByUserUuid())
        .addValue("modified_ts", pkg.getModifiedTs())
        .addValue("version", pkg.getVersion());
  }

  /** Runs the query with name-value parameter pairs; an empty collection parameter matches nothing. */
  private <T> List<T> query(String sql, RowMapper<T> rowMapper, Object... namesAndValues) {
    // A null parameter source means an empty collection was passed. Then an empty, modifiable list
    // comes back without a database call, and first() turns it into null.
    MapSqlParameterSource params = params(namesAndValues);
    return params == null ? new ArrayList<>() : jdbc.query(sql, params, rowMapper);
  }

  private int execute(String sql, Object... namesAndValues) {
    MapSqlParameterSource params = params(namesAndValues);
    // Returns the affected row count, or 0 without running a statement when a collection parameter
    // is empty.
    return params == null ? 0 : jdbc.update(sql, params);
  }

  /** The parameters, or null when one is an empty collection (SQL has no empty IN list). */
  private static MapSqlParameterSource params(Object... namesAndValues) {
    MapSqlParameterSource params = new MapSqlParameterSource();
    // Arguments alternate name and value, so their count must be even and every even position must
    // be a String; an odd count runs past the end of the array.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      // One empty collection voids the whole statement, whatever the other parameters hold.
      if (namesAndValues[i + 1] instanceof Collection && ((Collection<?>) namesAndValues[i + 1]).isEmpty()) {
        return null;
      }
      params.addValue((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    return params;
  }

  private static <T> T first(List<T> list) {
    return list.isEmpty() ? null : list.get(0);
  }

  private static String currentUserUuid() {
    return SecurityContextProvider.current().getUserUuid();
  }

  private static ContentService contentService() {
    return ServiceLocator.getContentService(ServiceContextFactory.getAdministratorServiceContext());
  }
}
