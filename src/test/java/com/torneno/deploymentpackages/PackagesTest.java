/*
 * Tests the package persistence eval functions and reactions, reached through ev and re, which
 * prefix "dpkg_persistence_" to the key. Direct PackageService calls seed what the reactions do
 * not expose, such as data-source scripts, plugins and objects. JUnit builds a new instance for
 * each test, so the fields create three new users and two new apps every time, and @BeforeEach
 * then runs the test as a. Tests switch to v or o to check rights. The create helper fixes
 * lastModifiedTs so that the newest-first and last-modified tests have known orderings.
 */
package com.torneno.deploymentpackages;

import static com.torneno.deploymentpackages.TestPlatform.adminContent;
import static com.torneno.deploymentpackages.TestPlatform.createPackage;
import static com.torneno.deploymentpackages.TestPlatform.get;
import static com.torneno.deploymentpackages.TestPlatform.newApp;
import static com.torneno.deploymentpackages.TestPlatform.newUser;
import static com.torneno.deploymentpackages.TestPlatform.runAs;
import static com.torneno.deploymentpackages.TestPlatform.text;
import static com.torneno.deploymentpackages.TestPlatform.texts;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PackageIdentifierConstants;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.cdt.value.PackageDto;
import com.torneno.type.cdt.value.PackageIdentifier;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Packages, as an administrator (a) and a viewer (v) of app1, who administers app2, and an outsider (o). */
class PackagesTest {
    private final String a = newUser(), v = newUser(), o = newUser();
    /**
     * app2 has no viewers and v as its only administrator, so v can edit there but only view in
     * app1.
     */
    private final String app1 = newApp(new String[] {v}, new String[] {a}), app2 = newApp(new String[0], new String[] {v});

    @BeforeEach
    void asAdministrator() {
        runAs(a);
    }

    private static Value ev(String fn, Value... args) {
        return get().eval("dpkg_persistence_" + fn, args);
    }

    private static Value re(String key, Value... args) {
        return get().react("dpkg_persistence_" + key, args);
    }

    private static PackageService svc() {
        // The service bean from the platform context, used for setup and for fields the eval
        // results do not carry.
        return get().getContext().getBean(PackageService.class);
    }

    private static Value nul() {
        // The typed null of the package type, which getPkgByUuid returns for unknown or unviewable
        // packages.
        return new PackageDto().type().nullValue();
    }

    private static PackageDto pkg(String uuid) {
        return new PackageDto(ev("getPkgByUuid", text(uuid)));
    }

    private static Long doc() {
        // Each call creates a separate knowledge document; its id is used as an ICF document or a
        // data-source script.
        return adminContent().create(new Document(ContentConstants.KNOWLEDGE_ROOT, "d", "sql"), ContentConstants.UNIQUE_NONE);
    }

    private static String name(String user) {
        // The display name, which the eval results report in createdBy and lastModifiedBy instead
        // of the user uuid.
        return new ExtendedUserService().getUserDisplayNamesByUuids(new String[] {user})[0];
    }

    /** Creates a package last modified at the given time, with an ICF document or none. */
    private static String create(String app, String name, long modifiedTs, Long icf) {
        PackageDto dto = new PackageDto();
        dto.setAppUuid(app);
        dto.setName(name);
        dto.setIcfDocumentId(icf);
        dto.setLastModifiedTs(new Timestamp(modifiedTs));
        // createPkg returns the new package's uuid.
        return re("createPkg", dto.toValue()).toString();
    }

    private static Value map(Object... kv) {
        Map<String, Value> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            // Arguments alternate key and value; a value that is not a Value must be an Integer
            // and is wrapped as INTEGER, so map("startIndex", 1, "batchSize", 1) gives two integer
            // entries, and an odd count fails on kv[i + 1].
            m.put((String) kv[i], kv[i + 1] instanceof Value ? (Value) kv[i + 1] : Type.INTEGER.valueOf((Integer) kv[i + 1]));
        }
        return Type.MAP.valueOf(ImmutableDictionary.of(m));
    }

    private static Value vars(String... uuids) {
        // Each uuid is wrapped as a text Variant, the list shape deletePkgs takes.
        return Type.LIST.valueOf(Arrays.stream(uuids).map(u -> new Variant(text(u))).toArray(Variant[]::new));
    }

    private static Value identifiers(String... uuids) {
        // Each PackageIdentifier sets only its uuid.
        Record[] records = Arrays.stream(uuids).map(u -> {
            PackageIdentifier id = new PackageIdentifier();
            id.setUuid(u);
            return id.toValue_Value();
        }).toArray(Record[]::new);
        return Type.getType(PackageIdentifierConstants.QNAME).listOf().valueOf(records);
    }

    private static String[] uuidsOf(Value records) {
        // Keeps the order of the records, which the ordering assertions rely on.
        return Arrays.stream((Object[]) records.getValue()).map(r -> ((Record) r).getValue("uuid").toString()).toArray(String[]::new);
    }

    @Test
    void createStoresEveryFieldAndGetReadsItBack() {
        Long icf = doc();
        PackageDto dto = new PackageDto();
        dto.setAppUuid(app1);
        dto.setName("Release 1");
        dto.setDescription("desc");
        dto.setProjMgmtUrl("https://t/1");
        dto.setDataSourceUuid("ds");
        dto.setIncludeAppConfig(true);
        dto.setIcfDocumentId(icf);
        dto.setIcfStatus(2);
        dto.setCreatedTs(new Timestamp(1000));
        dto.setLastModifiedTs(new Timestamp(2000));
        String uuid = re("createPkg", dto.toValue()).toString();
        PackageDto read = pkg(uuid);
        // The timestamps and ICF status come back as given; both user fields hold a's display
        // name, and the version starts at 1.
        assertEquals(List.of(uuid, app1, "Release 1", "desc", "https://t/1", "ds", true, icf, 2, 1000L, 2000L, name(a), name(a), 1L),
                Arrays.asList(read.getUuid(), read.getAppUuid(), read.getName(), read.getDescription(), read.getProjMgmtUrl(),
                        read.getDataSourceUuid(), read.isIncludeAppConfig(), read.getIcfDocumentId(), read.getIcfStatus(),
                        read.getCreatedTs().getTime(), read.getLastModifiedTs().getTime(), read.getCreatedBy(),
                        read.getLastModifiedBy(), read.getVersion()));
        // The service keeps the creator's uuid where the eval shows a display name.
        assertEquals(a, svc().getByUuid(uuid).getCreatedByUserUuid());
    }

    @Test
    void createAndGetRefuseAUserWithoutRights() {
        String uuid = createPackage(app1, "P");
        assertEquals(nul(), ev("getPkgByUuid", text("no-such-package")));
        runAs(o);
        // An outsider's create returns an empty uuid.
        assertEquals("", createPackage(app1, "Q"));
        assertEquals(nul(), ev("getPkgByUuid", text(uuid)));
        // Even as o the count is still 1, so Q was never stored.
        assertEquals(1L, ev("countPackagesByAppUuid", text(app1)).longValue());
    }

    @Test
    void editChangesOnlyTheUserFieldsAndOnlyForAnEditor() {
        String uuid = create(app1, "Old", 1000, null);
        PackageDto dto = pkg(uuid);
        dto.setName("New");
        dto.setDescription("d2");
        dto.setProjMgmtUrl("u2");
        dto.setIncludeAppConfig(true);
        dto.setAppUuid(app2);
        dto.setDataSourceUuid("ds2");
        dto.setIcfStatus(3);
        assertEquals(Value.TRUE, re("editPkg", dto.toValue()));
        PackageDto read = pkg(uuid);
        // Name, description, URL and the app-config flag change; the app, the ICF status (still 0,
        // not the 3 sent) and the data source keep their stored values, and the version rises to
        // 2.
        assertEquals(List.of("New", "d2", "u2", true, app1, 0, 2L),
                Arrays.asList(read.getName(), read.getDescription(), read.getProjMgmtUrl(), read.isIncludeAppConfig(),
                        read.getAppUuid(), read.getIcfStatus(), read.getVersion()));
        assertNull(read.getDataSourceUuid());
        dto.setName("Viewer's");
        runAs(v);
        // The viewer's edit and an edit of an unknown uuid are both refused, and the name stays
        // "New".
        assertEquals(Value.FALSE, re("editPkg", dto.toValue()));
        dto.setUuid("no-such-package");
        assertEquals(Value.FALSE, re("editPkg", dto.toValue()));
        assertEquals("New", pkg(uuid).getName());
    }

    @Test
    void deleteRemovesOnlyEditablePackagesWithTheirDocuments() throws Exception {
        Long icf = doc(), script = doc();
        String p1 = create(app1, "P1", 1000, icf), p2 = createPackage(app1, "P2");
        // Attaches the script document to p1 through a data source, so the delete can be checked
        // against it.
        svc().updateDataSourceForPackageConcurrent(svc().getByUuid(p1), "ds", List.of(script));
        runAs(v);
        String q = createPackage(app2, "Q");
        // As v, only q is deletable: p1 is only viewable and "none" is unknown, so the count is 1
        // and p1's ICF document survives.
        assertEquals(1L, re("deletePkgs", vars(p1, q, "none")).longValue());
        assertEquals(nul(), ev("getPkgByUuid", text(q)));
        assertEquals(icf, adminContent().getContent(icf).getId());
        runAs(a);
        // An empty list deletes nothing.
        assertEquals(0L, re("deletePkgs", vars()).longValue());
        // p1 appears twice but counts once; deleting it also removes its ICF document and script.
        assertEquals(2L, re("deletePkgs", vars(p1, p2, p1)).longValue());
        assertEquals(0L, ev("countPackagesByAppUuid", text(app1)).longValue());
        assertNull(adminContent().getContent(icf));
        assertNull(adminContent().getContent(script));
    }

    @Test
    void nameCountAppUuidsAndValidity() {
        String p1 = createPackage(app1, "Alpha"), p2 = createPackage(app1, "Beta");
        // Name lookup is per app, so "Alpha" exists in app1 but not in app2.
        assertEquals(Value.TRUE, ev("packageExistsByName", text("Alpha"), text(app1)));
        assertEquals(Value.FALSE, ev("packageExistsByName", text("Alpha"), text(app2)));
        assertEquals(Value.FALSE, ev("packageExistsByName", text("Gamma"), text(app1)));
        assertEquals(2L, ev("countPackagesByAppUuid", text(app1)).longValue());
        assertEquals(0L, ev("countPackagesByAppUuid", text(app2)).longValue());
        List<String> apps = Arrays.asList((String[]) ev("getAllPkgAppUuids").getValue());
        assertTrue(apps.contains(app1) && !apps.contains(app2));
        // Duplicate uuids still count as valid, while one unknown uuid makes the result false.
        assertEquals(Value.TRUE, ev("allValidPackages", texts(p1, p2, p1)));
        assertEquals(Value.FALSE, ev("allValidPackages", texts(p1, "no-such-package")));
    }

    @Test
    void lastModifiedIsTheCurrentUsersNewest() {
        String older = create(app1, "Older", 1000, null), newer = create(app1, "Newer", 3000, null);
        create(app1, "Middle", 2000, null);
        // The newest lastModifiedTs wins: 3000 beats 2000 and 1000.
        assertEquals(newer, ev("getLastModifiedPkgUuidForUser", text(app1)).toString());
        // Saving the older package unchanged makes it the newest.
        assertEquals(Value.TRUE, re("editPkg", pkg(older).toValue()));
        assertEquals(older, ev("getLastModifiedPkgUuidForUser", text(app1)).toString());
        runAs(v);
        // v has modified nothing in app1, so the result is empty.
        assertEquals("", ev("getLastModifiedPkgUuidForUser", text(app1)).toString());
    }

    @Test
    void defaultNameCountsUpIgnoringCase() {
        String base = name(a) + " package";
        assertEquals(base, ev("getDefaultPkgName", text(app1)).toString());
        // Existing names match without regard to case, so base and "(1)" are taken and the next
        // free name is "(2)".
        createPackage(app1, base.toUpperCase());
        createPackage(app1, base.toLowerCase() + " (1)");
        assertEquals(base + " (2)", ev("getDefaultPkgName", text(app1)).toString());
        // app2 has no packages, so it gets the plain base name.
        assertEquals(base, ev("getDefaultPkgName", text(app2)).toString());
    }

    @Test
    void queryFiltersSortsAndPages() {
        create(app1, "Release 1", 1000, null);
        String r2 = create(app1, "Release 2", 2000, null);
        create(app1, "Other", 3000, null);
        // A lower-case "release" matches both Release names, so the filter ignores case and
        // totalCount is 2.
        Value filter = map("field", text("name"), "operator", text("starts with"), "value", text("release"));
        Value sort = map("field", text("name"), "ascending", Value.FALSE);
        // With the sort descending by name, Release 2 comes first; startIndex 1 with batchSize 1
        // returns it, so startIndex counts from 1.
        Record page = (Record) ev("getAllPackagesByAppUuid", text(app1),
                map("filter", filter, "pagingInfo", map("startIndex", 1, "batchSize", 1, "sort", sort))).getValue();
        assertEquals(List.of(2L, 1L, 1L), List.of(page.getValue("totalCount").longValue(),
                page.getValue("startIndex").longValue(), page.getValue("batchSize").longValue()));
        Object[] data = (Object[]) page.getValue("data").getValue();
        PackageDto dto = new PackageDto((Value) data[0]);
        assertEquals(List.of(1, r2, "Release 2", name(a), name(a)),
                List.of(data.length, dto.getUuid(), dto.getName(), dto.getCreatedBy(), dto.getLastModifiedBy()));
        assertEquals("[" + r2 + "]", page.getValue("identifiers").toString());
        // A start past the two matches returns no data, but totalCount still reports 2.
        page = (Record) ev("getAllPackagesByAppUuid", text(app1),
                map("filter", filter, "pagingInfo", map("startIndex", 5, "batchSize", 10))).getValue();
        assertEquals(0, ((Object[]) page.getValue("data").getValue()).length);
        assertEquals(2L, page.getValue("totalCount").longValue());
        runAs(o);
        // An outsider gets a total of 0.
        page = (Record) ev("getAllPackagesByAppUuid", text(app1), map("pagingInfo", map("startIndex", 1, "batchSize", 10))).getValue();
        assertEquals(0L, page.getValue("totalCount").longValue());
    }

    @Test
    void identifiersNewestFirstAndNoneWithoutView() {
        String p1 = create(app1, "P1", 1000, null), p2 = create(app1, "P2", 3000, null), p3 = create(app1, "P3", 2000, null);
        runAs(v);
        Value ids = ev("getPackageIdentifiersByAppUuid", text(app1));
        // Ordered by lastModifiedTs descending: 3000, 2000 and 1000 give p2, p3 and p1.
        assertArrayEquals(new String[] {p2, p3, p1}, uuidsOf(ids));
        assertEquals("P2", ((Record) ((Object[]) ids.getValue())[0]).getValue("name").toString());
        runAs(o);
        assertEquals(0, uuidsOf(ev("getPackageIdentifiersByAppUuid", text(app1))).length);
    }

    @Test
    void editableChecksKeepOnlyEditablePackages() {
        String p1 = createPackage(app1, "P1"), p2 = createPackage(app1, "P2");
        runAs(v);
        String q = createPackage(app2, "Q");
        // For v, p1 in app1 is not editable, so the whole set fails while q twice passes.
        assertEquals(Value.FALSE, ev("arePackagesEditable", texts(p1, q)));
        assertEquals(Value.TRUE, ev("arePackagesEditable", texts(q, q)));
        // Only editable entries are kept, in the order given.
        assertArrayEquals(new String[] {q}, uuidsOf(ev("getEditablePackages", identifiers(p1, q, p2))));
        runAs(a);
        assertEquals(Value.TRUE, ev("arePackagesEditable", texts(p1, p2, p1)));
        // An empty list counts as not editable, as does any unknown uuid.
        assertEquals(Value.FALSE, ev("arePackagesEditable", texts()));
        assertEquals(Value.FALSE, ev("arePackagesEditable", texts(p1, "no-such-package")));
        // As a, q in app2 is dropped while p2 and p1 keep their given order.
        assertArrayEquals(new String[] {p2, p1}, uuidsOf(ev("getEditablePackages", identifiers(p2, q, p1))));
    }

    @Test
    void metadataInTheAskedOrderForViewablePackages() throws Exception {
        String p1 = create(app1, "P1", 1000, doc()), p2 = createPackage(app1, "P2");
        svc().updateDataSourceForPackageConcurrent(svc().getByUuid(p1), "ds", List.of(doc()));
        // p1 gets two plugins and two objects, on top of its ICF document and script.
        svc().addPackagePlugins(p1, List.of(svc().packagePluginBuilder().setPluginKey("k1"), svc().packagePluginBuilder().setPluginKey("k2")));
        svc().addPackageObjects(p1, List.of(svc().packageObjectBuilder().setObjectUuid("o1").setObjectType("t"),
                svc().packageObjectBuilder().setObjectUuid("o2").setObjectType("t")));
        runAs(v);
        String q = createPackage(app2, "Q");
        runAs(a);
        // q, which a cannot view, and the unknown "none" are dropped; the rest follow the
        // requested order, p2 then p1.
        Object[] dicts = (Object[]) ev("getPkgsWithMetadataByPkgUuids", texts(p2, q, "none", p1)).getValue();
        assertEquals(2, dicts.length);
        Dictionary d2 = (Dictionary) dicts[0], d1 = (Dictionary) dicts[1];
        assertEquals(List.of(p2, "0", "0", "0", "0", "P2"), fields(d2));
        // p1 reports plugins, scripts and an ICF document as "1" and two objects; p2 reports
        // zeros.
        assertEquals(List.of(p1, "1", "1", "1", "2", "P1"), fields(d1));
        assertEquals(name(a), d1.get("lastModifiedBy").toString());
        assertEquals(0, ((Object[]) ev("getPkgsWithMetadataByPkgUuids", texts()).getValue()).length);
    }

    private static List<String> fields(Dictionary d) {
        // Reads the metadata keys in a fixed order, each as its string form.
        return Arrays.stream(new String[] {"uuid", "includesPlugins", "includesScripts", "hasIcfDoc", "objectCount", "name"})
                .map(k -> d.get(k).toString()).toList();
    }
}
