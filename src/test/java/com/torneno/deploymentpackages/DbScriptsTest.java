/*
 * Tests the package database-script rules by running as a designer or a viewer of a fresh app and
 * calling them through get().eval or get().react. Small script documents are uploaded into the
 * knowledge root with doc. The helpers then unpack what comes back: result reduces a
 * PackageUpdateResult record to "ok" or its failure type, and scriptIds lists the stored script
 * ids in order. Assertions check the package's data source, its stored script list, each
 * document's parent folder and whether it is permanent. A package DTO read before a write is kept
 * as a stale copy to provoke concurrency failures.
 */
package com.torneno.deploymentpackages;

import static com.torneno.deploymentpackages.TestPlatform.adminContent;
import static com.torneno.deploymentpackages.TestPlatform.createPackage;
import static com.torneno.deploymentpackages.TestPlatform.get;
import static com.torneno.deploymentpackages.TestPlatform.newApp;
import static com.torneno.deploymentpackages.TestPlatform.newUser;
import static com.torneno.deploymentpackages.TestPlatform.runAs;
import static com.torneno.deploymentpackages.TestPlatform.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ag.ExtendedUserService;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentUploadOutputStream;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.cdt.value.PackageDto;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Database scripts of packages. */
class DbScriptsTest {
    /**
     * Field order matters here: app is built from viewer and designer, so both must be initialized
     * before it.
     */
    private final String designer = newUser();
    private final String viewer = newUser();
    private final String app = newApp(new String[] {viewer}, new String[] {designer});

    /** Uploads a script document as the current user into the knowledge root; returns its id. */
    private static int doc(String name) throws Exception {
        // The document's bytes are its own name, so "create.sql" yields a ten-byte document; the
        // last test relies on this when it checks sizeAsFloat.
        ContentUploadOutputStream out = new LegacyServiceProvider().getExtendedContentService()
                .uploadDocument(new Document(ContentConstants.KNOWLEDGE_ROOT, name, "sql"), Content.UNIQUE_NONE);
        out.write(name.getBytes());
        // The stream is closed before the id is read, and the id is taken from the stream rather
        // than from the Document.
        out.close();
        return out.getContentId().intValue();
    }

    /**
     * With no arguments this gives an empty list, which the viewer case uses to ask for a data
     * source change with no scripts.
     */
    private static Value ids(Integer... ids) {
        return Type.LIST_OF_INTEGER.valueOf(ids);
    }

    /**
     * Each call reads the package afresh; a result held across a later write becomes stale, and
     * the update rules then answer "concurrency".
     */
    private static Value dto(String pkgUuid) {
        return get().eval("dpkg_persistence_getPkgByUuid", text(pkgUuid));
    }

    /** "ok", or the failure type of a PackageUpdateResult. */
    private static String result(Value v) {
        // Expects a record with a boolean success field and a failureType field, which is read
        // only when success is false.
        Record r = (Record) v.getValue();
        return r.getValue("success").booleanValue() ? "ok" : r.getValue("failureType").toString();
    }

    /**
     * For a user who may not view the package, or for an unknown uuid, the last test expects an
     * empty array here.
     */
    private static Record[] scripts(String pkgUuid) {
        return (Record[]) get().eval("dpkg_persistence_getDbScriptsByPkgUuid", text(pkgUuid)).getValue();
    }

    private static Integer[] scriptIds(String pkgUuid) {
        return Arrays.stream(scripts(pkgUuid)).map(r -> (Integer) r.getValue("id").getValue()).toArray(Integer[]::new);
    }

    /**
     * The read goes through admin content, so the check does not depend on the current user's
     * rights; the tests take a null result to mean the document was deleted.
     */
    private static Document document(int id) {
        return (Document) adminContent().getContent((long) id);
    }

    private static Long folder(String uuid) {
        return adminContent().getIdByUuid(uuid);
    }

    /**
     * The arguments are the package DTO, the ids the caller believes are stored, the ids wanted
     * afterwards, and a metric key prefix that may be a null value.
     */
    private static Value update(Value dto, Value original, Value updated, Value prefix) {
        return get().react("dpkg_persistence_updateDbScriptsForPackage", dto, original, updated, prefix);
    }

    @Test
    void addDataSourceSetsItAndAppendsScriptsUnlessTheVersionChangedOrTheUserMayNotEdit() throws Exception {
        runAs(designer);
        String pkg = createPackage(app, "Data");
        int d1 = doc("a.sql");
        int d2 = doc("b.sql");
        // Read before any write: its first use succeeds, and after that write the same copy is
        // rejected with "concurrency".
        Value stale = dto(pkg);
        assertEquals("ok", result(get().react("dpkg_persistence_addDataSourceToPackage", stale, text("ds-1"), ids(d1))));
        assertEquals("ds-1", new PackageDto(dto(pkg)).getDataSourceUuid());
        assertEquals("concurrency", result(get().react("dpkg_persistence_addDataSourceToPackage", stale, text("ds-2"), ids(d2))));
        // With a fresh DTO the call succeeds, and d2 is appended after d1 rather than replacing
        // it.
        assertEquals("ok", result(get().react("dpkg_persistence_addDataSourceToPackage", dto(pkg), text("ds-2"), ids(d2))));
        assertArrayEquals(new Integer[] {d1, d2}, scriptIds(pkg));
        // Without script ids only the data source changes.
        assertEquals("ok", result(get().react("dpkg_persistence_addDataSourceToPackage", dto(pkg), text("ds-3"))));
        assertEquals("ds-3", new PackageDto(dto(pkg)).getDataSourceUuid());
        assertArrayEquals(new Integer[] {d1, d2}, scriptIds(pkg));

        // The viewer may see the package but not edit it; the rule reports "notfound" and the data
        // source stays "ds-3".
        runAs(viewer);
        assertEquals("notfound", result(get().react("dpkg_persistence_addDataSourceToPackage", dto(pkg), text("ds-4"), ids())));
        assertEquals("ds-3", new PackageDto(dto(pkg)).getDataSourceUuid());
    }

    @Test
    void updateScriptsMovesAddedDeletesRemovedAndRecordsMetrics() throws Exception {
        runAs(designer);
        String pkg = createPackage(app, "Scripts");
        int d1 = doc("1.sql");
        int d2 = doc("2.sql");
        int d3 = doc("3.sql");
        Value stale = dto(pkg);
        // From an empty original list to {d1, d2}: both documents are moved into the packages
        // system folder and made permanent.
        assertEquals("ok", result(update(stale, ids(), ids(d1, d2), Value.getNull())));
        for (int id : new int[] {d1, d2}) {
            assertEquals(folder("SYSTEM_FOLDER_PACKAGES"), document(id).getParent());
            assertTrue(document(id).isPermanent());
        }

        // A random prefix keeps this update's counters apart from any others, so their exact
        // values can be asserted.
        String prefix = "t5." + UUID.randomUUID();
        // Worked case: original {d1, d2} and updated {d2, d3} remove d1, which is deleted, add d3,
        // which is moved, and keep d2; one add and one remove give counters of 1 each.
        assertEquals("ok", result(update(dto(pkg), ids(d1, d2), ids(d2, d3), text(prefix))));
        assertNull(document(d1));
        assertEquals(folder("SYSTEM_FOLDER_PACKAGES"), document(d3).getParent());
        assertArrayEquals(new Integer[] {d2, d3}, scriptIds(pkg));
        Map<String, Long> metrics = ProductMetricsAggregatedDataCollector.getAggregatedData();
        assertEquals(1L, metrics.get(prefix + ".add"));
        assertEquals(1L, metrics.get(prefix + ".remove"));

        // A changed version, or original ids that are not the stored ones: nothing is touched.
        int d4 = doc("4.sql");
        assertEquals("concurrency", result(update(stale, ids(d2, d3), ids(d4), text(prefix))));
        assertEquals("concurrency", result(update(dto(pkg), ids(d2), ids(d4), text(prefix))));
        // d4 still sitting in the knowledge root shows that neither rejected call moved it.
        assertEquals(ContentConstants.KNOWLEDGE_ROOT, document(d4).getParent());
        assertArrayEquals(new Integer[] {d2, d3}, scriptIds(pkg));

        // A copy of a real DTO with only the uuid changed, so the package lookup is the one thing
        // that can fail.
        PackageDto missing = new PackageDto(dto(pkg));
        missing.setUuid(UUID.randomUUID().toString());
        assertEquals("notfound", result(update(missing.toValue(), ids(d2, d3), ids(), Value.getNull())));
        runAs(viewer);
        assertEquals("notfound", result(update(dto(pkg), ids(d2, d3), ids(), Value.getNull())));
        assertArrayEquals(new Integer[] {d2, d3}, scriptIds(pkg));
    }

    @Test
    void activateForDownloadMovesOnlyTheCallersOwnScripts() throws Exception {
        runAs(viewer);
        // Uploaded by the viewer, so the designer does not own it.
        int other = doc("other.sql");
        runAs(designer);
        int mine = doc("mine.sql");
        int gone = doc("gone.sql");
        // Deleted before the call, so the id list passed below includes a missing document.
        adminContent().delete(new Long[] {(long) gone}, false);
        // With TRUE, the caller's own document goes to the packages system folder and is made
        // permanent; the viewer's document stays where it was, and the deleted id does not make
        // the call return false.
        assertEquals(Value.TRUE, get().react("dpkg_persistence_activateDbScriptsForDownload", ids(mine, other, gone), Value.TRUE));
        assertEquals(folder("SYSTEM_FOLDER_PACKAGES"), document(mine).getParent());
        assertTrue(document(mine).isPermanent());
        assertEquals(ContentConstants.KNOWLEDGE_ROOT, document(other).getParent());
        assertFalse(document(other).isPermanent());

        int export = doc("export.sql");
        // With FALSE as the second argument, the target is the folder with uuid SYSTEM_FOLDER_IX
        // instead.
        assertEquals(Value.TRUE, get().react("dpkg_persistence_activateDbScriptsForDownload", ids(export), Value.FALSE));
        assertEquals(folder("SYSTEM_FOLDER_IX"), document(export).getParent());
        assertTrue(document(export).isPermanent());
    }

    @Test
    void deleteSelfOwnedDeletesOnlyTheCallersScripts() throws Exception {
        runAs(viewer);
        int other = doc("other.sql");
        runAs(designer);
        int mine = doc("mine.sql");
        // Only mine is deleted; the viewer's document is still readable under its id.
        assertEquals(Value.TRUE, get().react("dpkg_persistence_deleteSelfOwnedDbScripts", ids(mine, other)));
        assertNull(document(mine));
        assertEquals(other, document(other).getId().intValue());
    }

    @Test
    void getScriptsGivesDocumentsLeavesOutDeletedOnesAndIsEmptyForNonViewers() throws Exception {
        runAs(designer);
        String pkg = createPackage(app, "Read");
        int d1 = doc("create.sql");
        // d2 is attached with d1 and then deleted as a self-owned script, so reading the package's
        // scripts must leave it out.
        int d2 = doc("drop.sql");
        get().react("dpkg_persistence_addDataSourceToPackage", dto(pkg), text("ds"), ids(d1, d2));
        get().react("dpkg_persistence_deleteSelfOwnedDbScripts", ids(d2));

        // The viewer, who is not the creator, can read the scripts; creator still names the
        // designer.
        runAs(viewer);
        Record[] scripts = scripts(pkg);
        assertEquals(1, scripts.length);
        Record s = scripts[0];
        assertEquals(d1, s.getValue("id").getValue());
        assertEquals("create.sql", s.getValue("name").toString());
        assertEquals("sql", s.getValue("extension").toString());
        // The size is the byte length of the name written by doc: "create.sql" gives 10.0.
        assertEquals((double) "create.sql".length(), s.getValue("sizeAsFloat").getValue());
        assertEquals(ExtendedUserService.getUserByUuid(designer).getUsername(), s.getValue("creator").toString());
        assertFalse(s.getValue("createdAt").isNull());

        // A user outside the app gets an empty array, just as an unknown package uuid does.
        runAs(newUser());
        assertEquals(0, scripts(pkg).length);
        assertEquals(0, scripts(UUID.randomUUID().toString()).length);
    }
}
