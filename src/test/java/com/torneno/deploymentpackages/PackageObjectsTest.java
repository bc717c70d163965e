/*
 * Tests the reactions that add, remove and prune a package's objects, and the eval functions that
 * read a package's objects and its app patch. Each test calls setUp first, which fills the user
 * and app fields and switches to the designer. The helpers create real constants, connected
 * systems, integrations, datatypes or remote design objects so the platform can resolve them. Each
 * object is reduced to a dictionary of uuid and typed id and passed through args into a reaction.
 * The ICF status is read back through getPkgByUuid, and needsIcf reduces one add on a fresh
 * package to whether that status became 1.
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
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PackageContentConstants;
import com.torneno.object.remote.RemoteDesignObjectDefinition;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.rdo.client.invoker.ApiClient;
import com.torneno.rdo.client.model.RemoteIxDesignObject;
import com.torneno.rdo.client.model.RemoteIxParameterizedProperties;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.value.PackageDto;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/** Objects of packages, and the ICF requirement chain run through the add reaction. */
class PackageObjectsTest {
    /**
     * Reaction keys passed to get().react; both take the argument map built by args.
     */
    private static final String ADD = "dpkg_persistence_addPkgObjects";
    private static final String REMOVE = "dpkg_persistence_removePkgObjects";
    /**
     * Three remote types registered once when the class loads, under ids 7401 to 7403; they differ
     * only in capabilities and in the second definition argument, which the ICF chain test uses to
     * cover the remote cases.
     */
    private static final Type RDO_V2 = remoteType(7401, "StreamedIx");
    private static final Type RDO_V1 = remoteType(7402);
    private static final Type RDO_OFF = remoteType(7403);
    private String designer;
    private String viewer;
    private String app;

    private static Type remoteType(long id, String... capabilities) {
        Type type = Type.registerType(id, new QName("urn:t4", "Remote" + id));
        // Only id 7403 gets "t4.off" as the second argument; the other two ids get null.
        RemoteRegistry.register(new RemoteDesignObjectDefinition(type, id == 7403 ? "t4.off" : null, capabilities));
        return type;
    }

    /**
     * Not annotated, so every test must call it before anything else; the viewer goes in newApp's
     * first group and the designer in its second, and later calls run as the designer.
     */
    private void setUp() {
        designer = newUser();
        viewer = newUser();
        app = newApp(new String[] {viewer}, new String[] {designer});
        runAs(designer);
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    private static Dictionary obj(String uuid, Type type, long id) {
        // The id is narrowed to int before type.valueOf wraps it.
        return ImmutableDictionary.of("uuid", text(uuid), "id", type.valueOf((int) id));
    }

    private static Dictionary constant(boolean environmentSpecific) {
        String u = uuid();
        // The same random uuid names the constant and identifies the object; the
        // environmentSpecific flag decides the ICF case, with true needing an ICF and false not.
        return obj(u, Type.CONTENT_CONSTANT, adminContent().createConstant(u, "c", text("v"), environmentSpecific));
    }

    private static Dictionary content(Content c, Type type) {
        return obj(c.getUuid(), type, adminContent().create(c, Content.UNIQUE_NONE));
    }

    private static Dictionary system(String... icf) {
        // The names passed in become the system's ICF set: system("url") needs an ICF, and
        // system() with an empty set does not.
        return content(new ConnectedSystem(uuid(), "cs", Map.of("url", "https://x"), Set.of(icf)), Type.CONNECTED_SYSTEM);
    }

    private static Dictionary integration(String... icf) {
        return content(new OutboundIntegration(uuid(), "oi", Map.of("key", "k"), Set.of(icf)), Type.OUTBOUND_INTEGRATION);
    }

    private static Dictionary remote(Type type, RemoteIxParameterizedProperties properties) {
        RemoteIxDesignObject o = new RemoteIxDesignObject(uuid(), type, properties);
        ApiClient.putObject(o);
        return obj(o.getUuid(), type, o.getId());
    }

    private static Value args(String pkg, String[] from, boolean skip, Dictionary... objects) {
        // Copied into a HashMap because Map.of is immutable and the optional keys are added below;
        // objects may be empty, giving an empty list.
        Map<String, Value> m = new HashMap<>(Map.of("pkgUuid", text(pkg), "objectDictionaries", Type.LIST_OF_DICTIONARY.valueOf(objects)));
        // A null from omits pkgUuidsToAddFrom entirely, so the reaction works only from the
        // dictionaries.
        if (from != null) {
            m.put("pkgUuidsToAddFrom", texts(from));
        }
        // The flag is sent only when true; when absent, the add may move the ICF status.
        if (skip) {
            m.put("skipIcfStatusUpdate", Value.TRUE);
        }
        return Type.MAP.valueOf(ImmutableDictionary.of(m));
    }

    private static boolean react(String key, String pkg, Dictionary... objects) {
        // Always sends no source packages and no skip flag.
        return get().react(key, args(pkg, null, false, objects)).booleanValue();
    }

    private static int status(String pkg) {
        return new PackageDto(get().eval("dpkg_persistence_getPkgByUuid", text(pkg))).getIcfStatus();
    }

    private static Set<String> uuids(Dictionary... objects) {
        return Arrays.stream(objects).map(d -> d.getValue("uuid").toString()).collect(Collectors.toSet());
    }

    /** The uuids of the package's objects. */
    private static Set<String> objects(String pkg) {
        Record[] records = (Record[]) get().eval("dpkg_persistence_getPackageObjectsByPkgUuid", text(pkg)).getValue();
        return Arrays.stream(records).map(r -> r.getValue("objectUuid").toString()).collect(Collectors.toSet());
    }

    /** Whether adding the objects to a fresh package makes an ICF recommended. */
    private boolean needsIcf(Dictionary... objects) {
        // A new package per call, so the status starts at its initial value of 0 and reflects only
        // these objects.
        String pkg = createPackage(app, uuid());
        assertTrue(react(ADD, pkg, objects));
        return status(pkg) == 1;
    }

    @Test
    void addObjectsFromDictionariesOrPackagesMovesTheIcfStatusForward() {
        setUp();
        String pkg = createPackage(app, "A");
        Dictionary rule = obj(uuid(), Type.RULE, 5);
        Dictionary c = constant(true);
        assertTrue(react(ADD, pkg, rule));
        // A rule alone leaves the status at 0; the environment-specific constant then raises it to
        // 1.
        assertEquals(0, status(pkg));
        assertTrue(react(ADD, pkg, c));
        assertEquals(1, status(pkg));
        assertEquals(uuids(rule, c), objects(pkg));
        get().eval("dpkg_icf_setPkgIcfStatus", text(pkg), Type.INTEGER.valueOf(2));
        Dictionary c2 = constant(true);
        assertTrue(react(ADD, pkg, c2));
        assertEquals(3, status(pkg));

        String copy = createPackage(app, "B");
        // The first source uuid resolves to no package, yet all three objects are copied from pkg;
        // the skip flag keeps the copy at 0 even though it holds constants that need an ICF.
        assertTrue(get().react(ADD, args(copy, new String[] {uuid(), pkg}, true)).booleanValue());
        assertEquals(uuids(rule, c, c2), objects(copy));
        assertEquals(0, status(copy));
        String empty = createPackage(app, "C");
        // A source list of only unknown packages still returns true but adds nothing.
        assertTrue(get().react(ADD, args(empty, new String[] {uuid()}, false)).booleanValue());
        // No dictionaries and no source list returns false.
        assertFalse(react(ADD, empty));
        assertTrue(objects(empty).isEmpty());

        // An unknown target package is refused.
        assertFalse(react(ADD, uuid(), rule));
        // The viewer cannot add, and the package stays empty.
        runAs(viewer);
        assertFalse(react(ADD, empty, rule));
        assertTrue(objects(empty).isEmpty());
    }

    @Test
    void removeObjectsDropsARecommendedIcfWhenNoLongerNeeded() {
        setUp();
        String pkg = createPackage(app, "A");
        Dictionary rule = obj(uuid(), Type.RULE, 7);
        Dictionary c = constant(true);
        assertTrue(react(ADD, pkg, rule, c));
        assertEquals(1, status(pkg));
        runAs(viewer);
        // The viewer's remove is refused, so c stays in the package.
        assertFalse(react(REMOVE, pkg, c));
        runAs(designer);
        assertTrue(react(REMOVE, pkg, rule));
        // Removing the rule keeps status 1 because c still needs an ICF; removing c then drops it
        // to 0.
        assertEquals(1, status(pkg));
        assertTrue(react(REMOVE, pkg, c));
        assertEquals(0, status(pkg));
        assertTrue(objects(pkg).isEmpty());
        assertFalse(react(REMOVE, uuid(), c));
    }

    @Test
    void removeDeletedObjectsPrunesUuidsThatNoLongerResolve() throws Exception {
        setUp();
        String pkg = createPackage(app, "A");
        Dictionary gone = constant(true);
        Dictionary kept = constant(false);
        String datatype = uuid();
        // The datatype registered with false resolves here, so it is kept by the first prune.
        Dictionary dt = obj(datatype, Type.DATATYPE, TypeService.putDatatype(datatype, false));
        assertTrue(react(ADD, pkg, gone, kept, dt));
        assertEquals(1, status(pkg));
        String key = "dpkg_persistence_removeDeletedPkgObjects";
        // Nothing is deleted yet, so the prune reports no change.
        assertFalse(get().react(key, text(pkg)).booleanValue());

        Long goneId = adminContent().getIdByUuid(gone.getValue("uuid").toString());
        assertEquals(1, adminContent().delete(new Long[] {goneId}, false));
        // Re-registering the datatype with true makes it drop out in the next prune, along with
        // the deleted constant.
        TypeService.putDatatype(datatype, true);
        assertTrue(get().react(key, text(pkg)).booleanValue());
        assertEquals(uuids(kept), objects(pkg));
        // Only the non-environment-specific constant remains, so the status falls back to 0.
        assertEquals(0, status(pkg));
        assertFalse(get().react(key, text(uuid())).booleanValue());
    }

    @Test
    void packageObjectsAndApplicationPatchOnlyForViewers() {
        setUp();
        String pkg = createPackage(app, "A");
        Dictionary rule = obj(uuid(), Type.RULE, 9);
        assertTrue(react(ADD, pkg, rule));
        Value list = get().eval("dpkg_persistence_getPackageObjectsByPkgUuid", text(pkg));
        // The list is typed as a list of the package-content type.
        assertEquals(Type.getType(PackageContentConstants.QNAME).listOf(), list.getType());
        Record first = ((Record[]) list.getValue())[0];
        assertEquals(Type.RULE.getQNameAsString(), first.getValue("typeQName").toString());

        Record patch = (Record) get().eval("dpkg_persistence_getAppPatchByPkgUuid", text(pkg)).getValue();
        assertEquals(app, patch.getValue("appUuid").toString());
        assertEquals(pkg, ((Record) patch.getValue("package").getValue()).getValue("uuid").toString());
        assertEquals(rule.getValue("uuid").toString(),
                ((Record[]) patch.getValue("patchContents").getValue())[0].getValue("objectUuid").toString());

        // An unknown package still yields a list of the same type, only empty, while its app patch
        // is null.
        Value unknown = get().eval("dpkg_persistence_getPackageObjectsByPkgUuid", text(uuid()));
        assertEquals(list.getType(), unknown.getType());
        assertEquals(0, ((Record[]) unknown.getValue()).length);
        assertTrue(get().eval("dpkg_persistence_getAppPatchByPkgUuid", text(uuid())).isNull());
        // A user outside the app sees no objects and gets a null patch.
        runAs(newUser());
        assertTrue(objects(pkg).isEmpty());
        assertTrue(get().eval("dpkg_persistence_getAppPatchByPkgUuid", text(pkg)).isNull());
    }

    @Test
    void icfRequirementChainHasATrueCaseForEachLinkAndFalseForOtherObjects() {
        setUp();
        // Copied into a LinkedHashMap because that is the type the properties constructor is given
        // here.
        LinkedHashMap<String, String> groupings = new LinkedHashMap<>(Map.of("host", "h"));
        assertTrue(needsIcf(constant(true)));
        assertFalse(needsIcf(constant(false)));

        // Remote objects need an ICF with groupings on the streamed type or a name on the other
        // type; with neither, with null properties, on the 7403 type, or when never stored, they
        // do not.
        assertTrue(needsIcf(remote(RDO_V2, new RemoteIxParameterizedProperties(groupings, null))));
        assertTrue(needsIcf(remote(RDO_V1, new RemoteIxParameterizedProperties(null, "Name"))));
        assertFalse(needsIcf(remote(RDO_V2, new RemoteIxParameterizedProperties(null, null))));
        assertFalse(needsIcf(remote(RDO_V2, null)));
        assertFalse(needsIcf(remote(RDO_OFF, new RemoteIxParameterizedProperties(groupings, null))));
        assertFalse(needsIcf(obj(uuid(), RDO_V2, 1)));

        assertTrue(needsIcf(system("url")));
        assertFalse(needsIcf(system()));
        assertTrue(needsIcf(integration("key")));
        assertFalse(needsIcf(integration()));
        // Pages of 20: an integration needing an ICF on the second page still counts.
        Dictionary[] many = new Dictionary[21];
        // Twenty systems without ICF names fill indexes 0 to 19, and the integration needing an
        // ICF sits at index 20.
        Arrays.setAll(many, i -> i < 20 ? system() : integration("key"));
        assertTrue(needsIcf(many));
        // Each link hands on what it does not decide.
        assertTrue(needsIcf(constant(false), remote(RDO_V2, null), system("url")));

        String datatype = uuid();
        // A rule and a resolving datatype make no ICF needed.
        assertFalse(needsIcf(obj(uuid(), Type.RULE, 3), obj(datatype, Type.DATATYPE, TypeService.putDatatype(datatype, false))));
    }
}
