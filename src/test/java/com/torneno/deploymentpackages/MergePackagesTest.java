/*
 * Tests the reaction that merges the non-object contents of source packages into a target package:
 * ICF, data source, database scripts, plug-ins and the app config flag. pkg builds each fixture
 * package: it uploads script documents, sets the data source with them, optionally attaches an
 * encrypted ICF holding one entry after the instructions header, and deploys and adds plug-ins.
 * merge runs the reaction, and describe flattens its result into five space-separated fields, so
 * one string comparison covers success, error code, the two per-part errors and the ICF count.
 * Metric counters are compared as differences from values read before the merge. One test injects
 * a PackageService subclass to change the target's scripts just before the merge writes them.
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
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.crypto.Cryptographer;
import com.torneno.core.crypto.KeyAlias;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.content.DocumentCopyHelper;
import com.torneno.deploymentpackages.content.PackagesFolder;
import com.torneno.deploymentpackages.functions.pkgList.AddNonObjectPkgContentsReaction;
import com.torneno.deploymentpackages.icf.PackagesIcfGenerator;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus;
import com.torneno.deploymentpackages.persistence.entities.PackagePlugin;
import com.torneno.deploymentpackages.persistence.service.PackageDbScriptUpdateResults;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.util.ConcurrentPackageModificationException;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentUploadOutputStream;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.cdt.value.PackageDto;
import com.google.common.base.Supplier;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/** Adding other packages' non-object contents (ICF, data source, scripts, plug-ins, app config) to a package. */
class MergePackagesTest {
    /**
     * Prefix of the metric keys for this reaction; metric prepends it to a short key such as
     * "plugins".
     */
    private static final String M = "packages.pkgDialog.addContentsToPackage.";
    /**
     * Header text each fixture ICF starts with; the merged ICF must start with it and contain it
     * only once.
     */
    private static final String INSTRUCTIONS =
            ResourceBundle.getBundle("text.java.com.torneno.ix.ExportDriver").getString("parameters.instructions");
    private final PackageService service = get().getContext().getBean(PackageService.class);
    @SuppressWarnings("unchecked")
    private final Cryptographer crypto = ((Supplier<KeyStoreConfig>) get().getContext().getBean("keyStoreConfigSupplier"))
            .get().getCryptographer(KeyAlias.ENCRYPTED_FILE);
    /**
     * Id of the packages folder, where merged ICFs and copied scripts are expected to end up.
     */
    private final Long folder = get().getContext().getBean(PackagesFolder.class).getId();
    private String designer;
    private String app;
    /**
     * Counter that makes package names unique within one test instance.
     */
    private int n;

    @BeforeEach
    void setUp() {
        // A fresh designer and app for each test, and the designer is current, so every fixture
        // package is theirs and editable.
        designer = newUser();
        app = newApp(new String[0], new String[] {designer});
        runAs(designer);
    }

    @Test
    void mergesIcfsScriptsPluginsDataSourceAndAppConfig() throws Exception {
        // Target t and source s1 share data source "ds" and plug-in "p1"; s2 has no data source
        // and no scripts, plug-in "p3", and app config turned on below.
        String t = pkg("ds", "t.key=1", new String[] {"p1"}, "t.sql");
        String s1 = pkg("ds", "s1.key=2", new String[] {"p1", "p2"}, "s1.sql");
        String s2 = pkg("", "s2.key=3", new String[] {"p3"});
        PackageDto dto = new PackageDto(get().eval("dpkg_persistence_getPkgByUuid", text(s2)));
        dto.setIncludeAppConfig(true);
        assertEquals(Value.TRUE, get().react("dpkg_persistence_editPkg", dto.toValue()));
        Long oldIcf = pkg(t).getIcfDocumentId();
        Long s1Icf = pkg(s1).getIcfDocumentId();
        List<Long> s1Scripts = scriptIds(s1);
        // Baselines read before the merge, so the assertions below check differences only.
        long sameSource = metric("scripts.sameSource");
        long plugins = metric("plugins");

        // Fields: success "0", errorCode CONFLICT, ICF error 1, script error 1, and 3 packages
        // with an ICF; the assertions below show each part was still written to the target.
        assertEquals("0 CONFLICT 1 1 3", merge(t, s1, s2));

        Package target = pkg(t);
        // The target's old ICF document is deleted and replaced, while the source ICF stays in
        // place.
        assertNotEquals(oldIcf, target.getIcfDocumentId());
        assertNull(adminContent().getContent(oldIcf));
        assertNotNull(adminContent().getContent(s1Icf));
        assertEquals(folder, doc(target.getIcfDocumentId()).getParent());
        String icf = crypto.decrypt(read(target.getIcfDocumentId()));
        // An indexOf search starting at 1 that finds nothing proves the header appears only at the
        // start, not once per source.
        assertTrue(icf.startsWith(INSTRUCTIONS) && icf.indexOf(INSTRUCTIONS, 1) < 0, icf);
        assertTrue(icf.contains("t.key=1") && icf.contains("s1.key=2") && icf.contains("s2.key=3"), icf);
        assertEquals(PackageIcfStatus.UP_TO_DATE, target.getIcfStatus());
        assertEquals("ds", target.getDataSourceUuid());
        assertTrue(target.getIncludeAppConfig());
        List<Long> scripts = scriptIds(t);
        // The target's own script comes first, then s1's; s2 adds none.
        assertEquals(List.of("t.sql", "s1.sql"), scripts.stream().map(this::read).collect(toList()));
        // s1's script is copied into a new document in the packages folder rather than shared.
        assertNotEquals(s1Scripts.get(0), scripts.get(1));
        assertEquals(folder, doc(scripts.get(1)).getParent());
        // The plug-in union has "p1" only once, even though both t and s1 carry it.
        assertEquals(List.of("p1", "p2", "p3"),
                service.getPackagePlugins(target.getId()).stream().map(PackagePlugin::getPluginKey).collect(toList()));
        assertEquals(sameSource + 2, metric("scripts.sameSource"));
        assertEquals(plugins + 3, metric("plugins"));
    }

    @Test
    void singleIcfIsCopiedTargetIcfKeptAndUneditableSourcesSkipped() throws Exception {
        String t = pkg("", null, new String[0]);
        // t has no ICF and s has one; foreign lives in an app where the designer is only a viewer.
        String s = pkg("", "s.key=1", new String[0]);
        String other = newUser();
        String otherApp = newApp(new String[] {designer}, new String[] {other});
        runAs(other);
        String foreign = createPackage(otherApp, "Foreign");
        attachIcf(foreign, "f.key=2");
        runAs(designer);
        Long sIcf = pkg(s).getIcfDocumentId();

        // "1  0 0 1": success, an empty error code (hence the double space), no part errors, and
        // one package with an ICF; the foreign package is skipped.
        assertEquals("1  0 0 1", merge(t, s, foreign));
        Long copy = pkg(t).getIcfDocumentId();
        // A single ICF is copied into a new document with the same bytes instead of being merged.
        assertNotEquals(sIcf, copy);
        assertEquals(folder, doc(copy).getParent());
        assertEquals(read(sIcf), read(copy));
        assertEquals(PackageIcfStatus.UP_TO_DATE, pkg(t).getIcfStatus());

        // A source without an ICF leaves the target's in place.
        assertEquals("1  0 0 1", merge(t, pkg("", null, new String[0])));
        assertEquals(copy, pkg(t).getIcfDocumentId());
    }

    @Test
    void differentDataSourcesConflictAndOutdatedIcfsGiveOutdated() throws Exception {
        String t = pkg("ds1", "t.key=1", new String[0], "t.sql");
        String s = pkg("ds2", "s.key=2", new String[0]);
        // Sets the status straight on the entity through the service, bypassing the rules.
        service.update(s, p -> p.setIcfStatus(PackageIcfStatus.OUTDATED));
        long differentSources = metric("scripts.differentSources");

        // Here "2" means both t and s hold an ICF.
        assertEquals("0 CONFLICT 1 1 2", merge(t, s));
        // Two different data sources leave the target with none.
        assertNull(pkg(t).getDataSourceUuid());
        // The source's OUTDATED status carries over to the target.
        assertEquals(PackageIcfStatus.OUTDATED, pkg(t).getIcfStatus());
        assertEquals(differentSources + 1, metric("scripts.differentSources"));

        // No ICF anywhere: a recommended source makes the target recommended.
        String u = pkg("", null, new String[0]);
        String r = pkg("", null, new String[0]);
        service.update(r, p -> p.setIcfStatus(PackageIcfStatus.IS_RECOMMENDED));
        // The count is 0 because neither package has an ICF.
        assertEquals("1  0 0 0", merge(u, r));
        assertEquals(PackageIcfStatus.IS_RECOMMENDED, pkg(u).getIcfStatus());

        // An unknown target gives GENERIC with all other fields 0.
        assertEquals("0 GENERIC 0 0 0", merge("no-such-package", s));
    }

    @Test
    void aConcurrentScriptChangeRetriesOnlyTheScriptUpdate() throws Exception {
        String t = pkg("", "t.key=1", new String[0], "t.sql");
        String s = pkg("", "s.key=2", new String[0], "s.sql");
        // A script that the simulated second user attaches to the target mid-merge.
        Long other = upload("other.sql");
        AnnotationConfigApplicationContext c = get().getContext();
        // Another user adds a script to the target just before the merge writes the target's scripts.
        PackageService racing = new PackageService(c.getBean(NamedParameterJdbcTemplate.class)) {
            // Ensures the interference happens only once, so a repeated script update goes
            // straight to the real method.
            private boolean raced;

            @Override
            public PackageDbScriptUpdateResults updateDbScriptForPackageConcurrent(Package pkg, List<Long> originalDocIds,
                    List<Long> updatedDocIds) throws PrivilegeException, PackageDoesNotExistException, ConcurrentPackageModificationException {
                if (!raced) {
                    raced = true;
                    // Re-reads the target and appends other to its scripts through the real
                    // service, which leaves the pkg passed in behind the stored state.
                    updateDataSourceForPackageConcurrent(getByUuid(pkg.getUuid()), "", List.of(other));
                }
                return super.updateDbScriptForPackageConcurrent(pkg, originalDocIds, updatedDocIds);
            }
        };
        // Built by hand so that the racing service replaces the real one; every other dependency
        // comes from the context, and activate is called with the platform's script context.
        Value result = new AddNonObjectPkgContentsReaction(racing, c.getBean(PackagesFolder.class),
                c.getBean(DocumentCopyHelper.class), c.getBean(FeatureToggleClient.class), c.getBean(LegacyServiceProvider.class),
                c.getBean(PackagesIcfGenerator.class), c.getBean(SecurityEscalator.class))
                .activate(new Value[] {args(t, s)}, get().scriptContext());

        assertEquals("0 CONFLICT 1 1 2", describe(result));
        String icf = crypto.decrypt(read(pkg(t).getIcfDocumentId()));
        // Equal first and last indexes mean s.key=2 was not written twice, so only the script
        // update was repeated.
        assertTrue(icf.contains("t.key=1") && icf.indexOf("s.key=2") == icf.lastIndexOf("s.key=2"), icf);
        // other.sql sits between t's and s's scripts, so the repeated update started from the list
        // that already held the script added mid-merge.
        assertEquals(List.of("t.sql", "other.sql", "s.sql"), scriptIds(t).stream().map(this::read).collect(toList()));
    }

    private static Value args(String target, String... sources) {
        // The target is a text value and the sources a list of texts.
        return Type.MAP.valueOf(ImmutableDictionary.of("targetPkgUuid", text(target), "sourcePkgUuids", texts(sources)));
    }

    private String merge(String target, String... sources) {
        return describe(get().react("dpkg_pkgList_addNonObjectPkgContentsReaction", args(target, sources)));
    }

    /** success errorCode icf dbScript numPackagesWithIcf */
    private static String describe(Value result) {
        ImmutableDictionary r = (ImmutableDictionary) result.getValue();
        // typeOfError is a nested dictionary holding the icf and dbScript error flags.
        ImmutableDictionary e = (ImmutableDictionary) r.get("typeOfError").getValue();
        // Joined in the order given in the Javadoc; an empty errorCode leaves two spaces in a row.
        return String.join(" ", r.get("success").toString(), r.get("errorCode").toString(), e.get("icf").toString(),
                e.get("dbScript").toString(), r.get("numPackagesWithIcf").toString());
    }

    /** A package with a data source and scripts, an encrypted ICF holding the entry (if any) and plug-ins. */
    private String pkg(String dataSource, String icfEntry, String[] plugins, String... scripts) throws Exception {
        // n++ keeps names unique across several packages built in one test.
        String uuid = createPackage(app, "Package " + n++);
        // Scripts are uploaded through admin content; each document's text is the name given,
        // which read returns later.
        Integer[] ids = Arrays.stream(scripts).map(s -> upload(s).intValue()).toArray(Integer[]::new);
        Value result = get().react("dpkg_persistence_addDataSourceToPackage",
                get().eval("dpkg_persistence_getPkgByUuid", text(uuid)), text(dataSource), Type.LIST_OF_INTEGER.valueOf(ids));
        // Success prints as "1", the same encoding describe shows.
        assertEquals("1", ((com.torneno.core.data.Record) result.getValue()).getValue("success").toString());
        if (icfEntry != null) {
            attachIcf(uuid, icfEntry);
        }
        // Every plug-in is deployed before it is added, so repeated keys across packages are
        // deployed again.
        Arrays.stream(plugins).forEach(p -> PluginConfigurationService.deployPlugin(p, "Plug-in " + p));
        get().react("dpkg_plugins_addPluginsToPackage",
                Type.MAP.valueOf(ImmutableDictionary.of("pkgUuid", text(uuid), "pluginKeys", texts(plugins))));
        return uuid;
    }

    private void attachIcf(String pkgUuid, String entry) throws Exception {
        // The plain text is the header, a newline, the entry and a newline, encrypted as a whole.
        Long icf = upload(crypto.encrypt(INSTRUCTIONS + "\n" + entry + "\n"));
        assertEquals(Value.TRUE, get().react("dpkg_icf_updateIcfInPkg", Type.MAP.valueOf(ImmutableDictionary.of(
                "pkgUuid", text(pkgUuid), "icfDocumentId", Type.INTEGER.valueOf(icf.intValue())))));
    }

    private Long upload(String content) {
        Document d = new Document(ContentConstants.KNOWLEDGE_ROOT, "upload", "txt");
        // Uploads into the knowledge root as "upload.txt" through admin content; the id is read
        // from the Document after the stream is closed.
        try (ContentUploadOutputStream out = adminContent().uploadDocument(d, Content.UNIQUE_NONE)) {
            out.writeBytes(content.getBytes(UTF_8));
        }
        return d.getId();
    }

    private Package pkg(String uuid) {
        return service.getByUuid(uuid);
    }

    private List<Long> scriptIds(String uuid) {
        // Returns the DDL document ids in the order the service lists the package's scripts.
        return service.getPackageDbScripts(pkg(uuid).getId()).stream().map(s -> s.getDdlDocId()).collect(toList());
    }

    private Document doc(Long id) {
        return (Document) adminContent().getContent(id);
    }

    private String read(Long id) {
        try {
            // Reads the document through admin content as UTF-8 text.
            return new String(doc(id).getInputStream().readAllBytes(), UTF_8);
        } catch (Exception e) {
            // Checked exceptions are wrapped so read can be passed as a method reference to map.
            throw new IllegalStateException(e);
        }
    }

    private static long metric(String key) {
        // A key that has never been counted reads as 0, so a baseline can be taken before the
        // first increment.
        return ProductMetricsAggregatedDataCollector.getAggregatedData().getOrDefault(M + key, 0L);
    }
}
