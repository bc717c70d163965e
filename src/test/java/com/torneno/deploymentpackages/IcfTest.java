/*
 * Tests how packages handle their ICF document: attaching, replacing and removing it through
 * dpkg_icf_updateIcfInPkg, reading it back, setting its status, generating templates and
 * decrypting it. Helpers encrypt text with the key store's ENCRYPTED_FILE cryptographer, upload it
 * as a properties document and call the rules. The package entity is read back through the
 * PackageService bean so the ICF id and status can be checked directly. newPackage creates a new
 * designer and app for each package and leaves that designer as the current user, so later uploads
 * belong to them.
 */
package com.torneno.deploymentpackages;

import static com.torneno.deploymentpackages.TestPlatform.createPackage;
import static com.torneno.deploymentpackages.TestPlatform.get;
import static com.torneno.deploymentpackages.TestPlatform.newApp;
import static com.torneno.deploymentpackages.TestPlatform.newUser;
import static com.torneno.deploymentpackages.TestPlatform.runAs;
import static com.torneno.deploymentpackages.TestPlatform.text;
import static com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus.IS_RECOMMENDED;
import static com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus.NOT_PRESENT;
import static com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus.OUTDATED;
import static com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus.UP_TO_DATE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.core.crypto.KeyAlias;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PackageDocumentConstants;
import com.torneno.deploymentpackages.content.PackagesFolder;
import com.torneno.deploymentpackages.icf.IcfDecrypterImpl;
import com.torneno.deploymentpackages.icf.PackagesIcfGeneratorImpl;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.object.remote.RemoteDesignObjectDefinition;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.rdo.client.invoker.ApiClient;
import com.torneno.rdo.client.model.RemoteIxDesignObject;
import com.torneno.rdo.client.model.RemoteIxParameterizedProperties;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/** ICF documents of packages: attaching, reading, status, templates and decryption. */
class IcfTest {
    private static Package pkg(String uuid) {
        // Reads the entity straight from the Spring service rather than through the expression
        // rules.
        return get().getContext().getBean(PackageService.class).getByUuid(uuid);
    }

    private static ContentService content() {
        // A new context provider is asked on each call instead of caching the service.
        return ServiceLocator.getContentService(new ServiceContextProvider().get());
    }

    @SuppressWarnings("unchecked")
    private static String encrypt(String s) throws Exception {
        // The key store supplier bean is looked up by name as a raw Supplier, which is why the
        // method suppresses the unchecked warning.
        Supplier<KeyStoreConfig> keys = get().getContext().getBean("keyStoreConfigSupplier", Supplier.class);
        return keys.get().getCryptographer(KeyAlias.ENCRYPTED_FILE).encrypt(s);
    }

    /** Uploads, as the current user, a properties document holding the text encrypted. */
    private static Long upload(String s) throws Exception {
        // Parent 1L, name "icf" and extension "properties"; the read test checks the name and
        // extension as stored.
        Document doc = new Document(1L, "icf", "properties");
        // try-with-resources closes the upload before getId is read from the Document.
        try (var out = content().uploadDocument(doc, Content.UNIQUE_NONE)) {
            out.write(encrypt(s).getBytes(StandardCharsets.UTF_8));
        }
        return doc.getId();
    }

    private static Value updateIcf(String pkgUuid, Long docId) {
        // A null docId becomes a null value, which asks for removal; any other id is passed as a
        // document value.
        return get().react("dpkg_icf_updateIcfInPkg", Type.MAP.valueOf(ImmutableDictionary.of("pkgUuid", text(pkgUuid),
                "icfDocumentId", docId == null ? Value.getNull() : Type.DOCUMENT.valueOf(docId.intValue()))));
    }

    private static String newPackage(String... objectUuids) {
        String designer = newUser();
        runAs(designer);
        // The app has no viewers, the new designer as its designer and the given objects; the
        // package is always named "P".
        return createPackage(newApp(new String[0], new String[] {designer}, objectUuids), "P");
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    @Test
    void attachesReplacesAndRemovesTheIcf() throws Exception {
        String p = newPackage();
        Long first = upload("a=1");
        // The first attach moves the document into the PackagesFolder, makes it permanent and sets
        // the status to UP_TO_DATE.
        assertEquals(Value.TRUE, updateIcf(p, first));
        assertEquals(first, pkg(p).getIcfDocumentId());
        assertEquals(UP_TO_DATE, pkg(p).getIcfStatus());
        Document doc = (Document) content().getContent(first);
        assertTrue(doc.isPermanent());
        assertEquals(get().getContext().getBean(PackagesFolder.class).getId(), doc.getParent());

        Long second = upload("a=2");
        // Replacing the ICF deletes the previous document, as the null read of first shows.
        assertEquals(Value.TRUE, updateIcf(p, second));
        assertNull(content().getContent(first));
        assertEquals(second, pkg(p).getIcfDocumentId());
        assertEquals(UP_TO_DATE, pkg(p).getIcfStatus());

        // Removing with a null id deletes the document, clears the id and leaves NOT_PRESENT for a
        // package with no objects.
        assertEquals(Value.TRUE, updateIcf(p, null));
        assertNull(content().getContent(second));
        assertNull(pkg(p).getIcfDocumentId());
        assertEquals(NOT_PRESENT, pkg(p).getIcfStatus());
    }

    @Test
    void removeWithARemainingNeedUnknownPackageAndFailedMove() throws Exception {
        String constant = uuid();
        // A constant created by admin and placed in the app, then added to the package; afterwards
        // the status is IS_RECOMMENDED.
        TestPlatform.adminContent().createConstant(constant, "C", text("x"), true);
        String p = newPackage(constant);
        Long id = TestPlatform.adminContent().getIdByUuid(constant);
        Dictionary object = ImmutableDictionary.of("uuid", text(constant), "id", Type.CONTENT_CONSTANT.valueOf(id.intValue()));
        assertEquals(Value.TRUE, get().react("dpkg_persistence_addPkgObjects", Type.MAP.valueOf(ImmutableDictionary.of(
                "pkgUuid", text(p), "objectDictionaries", Type.LIST_OF_DICTIONARY.valueOf(new Dictionary[] {object})))));
        assertEquals(IS_RECOMMENDED, pkg(p).getIcfStatus());
        Long doc = upload("a=1");
        updateIcf(p, doc);
        // Removal while that object is still in the package deletes the document but leaves
        // IS_RECOMMENDED rather than NOT_PRESENT.
        assertEquals(Value.TRUE, updateIcf(p, null));
        assertNull(content().getContent(doc));
        assertEquals(IS_RECOMMENDED, pkg(p).getIcfStatus());

        // An unknown package uuid gives FALSE both for attaching and for removing.
        assertEquals(Value.FALSE, updateIcf(uuid(), upload("a=1")));
        assertEquals(Value.FALSE, updateIcf(uuid(), null));

        // The move fails for a document that does not exist: the attachment is undone.
        assertEquals(Value.FALSE, updateIcf(p, -5L));
        // After the failed attach the id is cleared and the status reads NOT_PRESENT.
        assertNull(pkg(p).getIcfDocumentId());
        assertEquals(NOT_PRESENT, pkg(p).getIcfStatus());
    }

    @Test
    void getsTheIcfAsAPackageDocumentOrATypedNull() throws Exception {
        String p = newPackage();
        Long doc = upload("a=1");
        updateIcf(p, doc);
        // Both a found ICF and a miss carry the package document type looked up by its QName.
        Type<?> type = Type.getType(PackageDocumentConstants.QNAME);
        Value v = get().eval("dpkg_icf_getIcfByPkgUuid", text(p));
        assertEquals(type, v.getType());
        Record r = (Record) v.getValue();
        assertEquals(doc, r.getValue("id").longValue());
        assertEquals("icf", r.getValue("name").toString());
        assertEquals("properties", r.getValue("extension").toString());
        assertEquals(SecurityContextProvider.current().getUsername(), r.getValue("creator").toString());
        // The record stores the size as a floating-point number, so the content size is cast to
        // double for the comparison.
        assertEquals((double) content().getContent(doc).getSize(), r.getValue("sizeAsFloat").getValue());
        // An empty uuid and a random one both give a typed null, not an untyped null value.
        for (String unknown : new String[] {"", uuid()}) {
            Value none = get().eval("dpkg_icf_getIcfByPkgUuid", text(unknown));
            assertEquals(type, none.getType());
            assertTrue(none.isNull());
        }
    }

    @Test
    void setsTheStatusFromItsIndex() {
        String p = newPackage();
        get().eval("dpkg_icf_setPkgIcfStatus", text(p), Type.INTEGER.valueOf(3));
        assertEquals(OUTDATED, pkg(p).getIcfStatus());
    }

    @Test
    void templateHasEntriesForObjectsThatNeedAnIcfOnly() {
        // Six objects go into one package, and only four of them are expected to produce template
        // entries.
        String envConstant = uuid(), plainConstant = uuid(), cs = uuid(), integration = uuid(), remote = uuid(),
                unregistered = uuid();
        ContentService admin = TestPlatform.adminContent();
        // The two constants differ only in the last argument; only envConstant, created with true,
        // shows up in the template.
        admin.createConstant(envConstant, "E", text("secret"), true);
        admin.createConstant(plainConstant, "N", text("plain"), false);
        // The connected system and the integration each have one property, named again in the set
        // argument.
        admin.create(new ConnectedSystem(cs, "CS", Map.of("url", "http://a"), Set.of("url")), Content.UNIQUE_NONE);
        admin.create(new OutboundIntegration(integration, "I", Map.of("path", "/x"), Set.of("path")), Content.UNIQUE_NONE);
        // Both types are registered, but only rdoType gets a remote design object definition
        // below, and only the object of that type appears in the template.
        Type<?> rdoType = Type.registerType(6_006_001L, new QName("urn:icfTest", "Rdo"));
        Type<?> otherType = Type.registerType(6_006_002L, new QName("urn:icfTest", "Other"));
        RemoteRegistry.register(new RemoteDesignObjectDefinition(rdoType, null));
        LinkedHashMap<String, String> props = new LinkedHashMap<>(Map.of("endpoint", "e1"));
        ApiClient.putObject(new RemoteIxDesignObject(remote, rdoType, new RemoteIxParameterizedProperties(props, null)));
        // Both remote objects carry the same properties, so their type's registration is the only
        // difference between them.
        ApiClient.putObject(new RemoteIxDesignObject(unregistered, otherType, new RemoteIxParameterizedProperties(props, null)));
        List<String> uuids = List.of(envConstant, plainConstant, cs, integration, remote, unregistered);
        newPackage(uuids.toArray(new String[0]));

        PackagesIcfGeneratorImpl generator = get().getContext().getBean(PackagesIcfGeneratorImpl.class);
        String template = new String(generator.generateIcfTemplate(uuids), StandardCharsets.UTF_8);
        // Comment lines and lines without "=" are dropped, and the rest are sorted, so the check
        // does not depend on entry order.
        List<String> entries = template.lines().filter(l -> l.contains("=") && !l.startsWith("#")).sorted().toList();
        // Each entry has the form kind.uuid.property=value, for example
        // "content.<envConstant>.VALUE=secret".
        assertEquals(List.of("connectedSystem." + cs + ".url=http://a", "content." + envConstant + ".VALUE=secret",
                "integration." + integration + ".path=/x", "remote." + remote + ".endpoint=e1"), entries);
        // For no objects every line is a comment; allMatch also holds if the template has no lines
        // at all.
        assertTrue(new String(generator.generateIcfTemplate(List.of()), StandardCharsets.UTF_8).lines()
                .allMatch(l -> l.startsWith("#")));
    }

    @Test
    void decryptsAnIcfTheCryptographerEncrypted() throws Exception {
        runAs(newUser());
        // The non-ASCII "ü" is two bytes in UTF-8, so the comparison checks that the decrypted
        // bytes keep that encoding.
        Document doc = (Document) content().getContent(upload("k=v\nü=1"));
        byte[] plain = get().getContext().getBean(IcfDecrypterImpl.class).decryptFromDocument(doc);
        assertArrayEquals("k=v\nü=1".getBytes(StandardCharsets.UTF_8), plain);
    }
}
