/*
 * Tests, on the shared TestPlatform context, the reactions that add and remove a package's plug-in
 * keys, the listing of its deployed plug-ins, and utility functions that filter object ids, map
 * plug-in keys to the objects naming them and count objects as the administrator. Each test makes
 * fresh users, applications and packages and switches user with runAs. The plugins helper folds
 * reaction results into one string, and stored keys are read back from PackageService.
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
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PackagePluginDtoConstants;
import com.torneno.deploymentpackages.persistence.entities.PackagePlugin;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.type.AppianTypeLong;

import io.prometheus.client.CollectorRegistry;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Plug-ins of packages and the utility functions. */
class PluginsAndUtilTest {
    private static final String COUNT = "dpkg_util_getCountOfObjectsAsAdminBackend";

    /**
     * Builds a MAP value from alternating String keys and Value values, in insertion order; a
     * repeated key keeps its last value, and an odd argument count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Value map(Object... kv) {
        Map<String, Value> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], (Value) kv[i + 1]);
        }
        return Type.MAP.valueOf(ImmutableDictionary.of(m));
    }

    /** Calls the add or remove plug-ins reaction; returns the failure type, prefixed with "ok " on success. */
    private static String plugins(String key, String pkgUuid, String... keys) {
        // For example, a successful add gives "ok NONE" and a missing package gives just
        // "NOT_EXIST".
        Record r = (Record) get().react(key, map("pkgUuid", text(pkgUuid), "pluginKeys", texts(keys))).getValue();
        return (r.getValue("success").booleanValue() ? "ok " : "") + r.getValue("failureType");
    }

    private static String[] stored(String pkgUuid) {
        // Reads what was persisted, through the package id found by uuid, rather than what a
        // reaction reported.
        PackageService service = get().getContext().getBean(PackageService.class);
        return service.getPackagePlugins(service.getByUuid(pkgUuid).getId()).stream()
                .map(PackagePlugin::getPluginKey).toArray(String[]::new);
    }

    /** A fresh designer's package; the designer is the current user. */
    private static String designerPackage() {
        String designer = newUser();
        runAs(designer);
        // The designer is the application's only administrator and must already be the current
        // user, because createPackage runs as the current user.
        return createPackage(newApp(new String[0], new String[] {designer}), "P");
    }

    private static String key() {
        // A random key, so that plug-ins deployed in one test cannot match another test's in the
        // shared context.
        return "k-" + UUID.randomUUID();
    }

    @Test
    void addsPluginKeys() {
        String pkg = designerPackage();
        assertEquals("ok NONE", plugins("dpkg_plugins_addPluginsToPackage", pkg, "a.one", "b.two"));
        // b.two is added twice but stored once, in first-added order.
        assertEquals("ok NONE", plugins("dpkg_plugins_addPluginsToPackage", pkg, "b.two", "c.three"));
        assertArrayEquals(new String[] {"a.one", "b.two", "c.three"}, stored(pkg));
    }

    @Test
    void removesPluginKeys() {
        String pkg = designerPackage();
        plugins("dpkg_plugins_addPluginsToPackage", pkg, "a.one", "b.two", "c.three");
        // x.none was never added, yet the removal still succeeds.
        assertEquals("ok NONE", plugins("dpkg_plugins_removePluginsFromPackage", pkg, "a.one", "c.three", "x.none"));
        assertArrayEquals(new String[] {"b.two"}, stored(pkg));
    }

    @Test
    void pluginUpdatesReportUnknownPackagePrivilegeAndOtherFailures() {
        String designer = newUser(), viewer = newUser();
        runAs(designer);
        String pkg = createPackage(newApp(new String[] {viewer}, new String[] {designer}), "P");
        String[] both = {"dpkg_plugins_addPluginsToPackage", "dpkg_plugins_removePluginsFromPackage"};
        for (String reaction : both) {
            // A random uuid names no package, so both reactions report NOT_EXIST.
            assertEquals("NOT_EXIST", plugins(reaction, UUID.randomUUID().toString(), "a.one"));
        }
        assertEquals("UNKNOWN", plugins(both[0], pkg, "x".repeat(300)));
        plugins(both[0], pkg, "a.one");
        // The viewer may view the application but does not administer it, so both reactions give
        // PRIVILEGE.
        runAs(viewer);
        assertEquals("PRIVILEGE", plugins(both[0], pkg, "b.two"));
        assertEquals("PRIVILEGE", plugins(both[1], pkg, "a.one"));
        // The oversized key and the refused calls left the store unchanged.
        assertArrayEquals(new String[] {"a.one"}, stored(pkg));
    }

    @Test
    void listsTheDeployedPluginsByNameAndTimesTheLookup() {
        String pkg = designerPackage();
        // Only zed and alpha get deployed; gone is stored on the package but never deployed.
        String zed = key(), alpha = key(), gone = key();
        PluginConfigurationService.deployPlugin(zed, "Zed");
        PluginConfigurationService.deployPlugin(alpha, "Alpha");
        plugins("dpkg_plugins_addPluginsToPackage", pkg, zed, gone, alpha);
        String count = "deployment_packages_query_plugin_info_duration_seconds_count";
        // getSampleValue gives null before the timer's first sample, and null is read as zero
        // below.
        Double before = CollectorRegistry.defaultRegistry.getSampleValue(count);
        Value result = get().eval("dpkg_plugins_getPluginsByPkgUuid", text(pkg));
        Type dtoList = Type.getType(PackagePluginDtoConstants.QNAME).listOf();
        assertSame(dtoList, result.getType());
        Record[] dtos = (Record[]) result.getValue();
        // gone is left out, and the rest come sorted by name, Alpha before Zed, though Zed was
        // added first.
        assertEquals(2, dtos.length);
        assertEquals("Alpha", dtos[0].getValue("name").toString());
        assertEquals(alpha, dtos[0].getValue("key").toString());
        assertEquals("Zed", dtos[1].getValue("name").toString());
        assertEquals((before == null ? 0 : before) + 1, CollectorRegistry.defaultRegistry.getSampleValue(count));

        // An unknown package gives an empty list of the same type, not an error.
        Value unknown = get().eval("dpkg_plugins_getPluginsByPkgUuid", text(UUID.randomUUID().toString()));
        assertSame(dtoList, unknown.getType());
        assertEquals(0, ((Record[]) unknown.getValue()).length);
    }

    @Test
    void keepsIndexableIdsInOrderAndPassesOtherInputThrough() {
        runAs(newUser());
        // From a rule, string x, a constant, a user, a wrapped string y and a wrapped interface,
        // the result keeps the rule, the constant and the wrapped interface in input order, so a
        // wrapped value counts by the type it wraps.
        Variant rule = new Variant(Type.RULE.valueOf(3));
        Variant constant = new Variant(Type.CONTENT_CONSTANT.valueOf(5));
        Variant wrapped = new Variant(Type.VARIANT, new Variant(Type.INTERFACE.valueOf(7)));
        Variant[] in = {rule, new Variant(Type.STRING.valueOf("x")), constant, new Variant(Type.USER.valueOf(1)),
                new Variant(Type.VARIANT, new Variant(Type.STRING.valueOf("y"))), wrapped};
        Value out = get().eval("dpkg_plugins_filterIaType", Type.LIST_OF_VARIANT.valueOf(in));
        assertArrayEquals(new Variant[] {rule, constant, wrapped}, (Variant[]) out.getValue());
        Value other = texts("a", "b");
        // Any other input, here a list of strings, comes back as the same object.
        assertSame(other, get().eval("dpkg_plugins_filterIaType", other));
    }

    private static Dictionary dict(Object... kv) {
        return (Dictionary) map(kv).getValue();
    }

    private static Value children(String... keys) {
        return Type.LIST_OF_DICTIONARY.valueOf(Arrays.stream(keys).map(k -> dict("uuid", text(k))).toArray(Dictionary[]::new));
    }

    @Test
    void mapsPluginKeysToTheObjectsNamingThem() {
        runAs(newUser());
        // r1 names p and q, i2 names q, and c3 names none, so only p and q become keys.
        Dictionary[] ia = {
                dict("uuid", text("r1"), "id", Type.RULE.valueOf(1), "children", children("p", "q")),
                dict("uuid", text("i2"), "id", Type.INTERFACE.valueOf(2), "children", children("q")),
                dict("uuid", text("c3"), "id", Type.CONTENT_CONSTANT.valueOf(3), "children", children())};
        Dictionary out = (Dictionary) get().eval("dpkg_plugins_pluginKeyToReferenceObject",
                Type.LIST_OF_DICTIONARY.valueOf(ia)).getValue();
        // The keys are sorted first, because the order of the result's keys is not asserted.
        assertArrayEquals(new String[] {"p", "q"}, Arrays.stream(out.getKeys()).sorted().toArray());
        ImmutableDictionary[] p = (ImmutableDictionary[]) out.getValue("p").getValue();
        ImmutableDictionary[] q = (ImmutableDictionary[]) out.getValue("q").getValue();
        assertEquals(1, p.length);
        assertEquals("r1", p[0].getValue("uuid").toString());
        // The type entry holds the Type itself.
        assertSame(Type.RULE, p[0].getValue("type").getValue());
        // q lists both objects that name it, and i2 is second, following input order.
        assertEquals("i2", q[1].getValue("uuid").toString());
        assertSame(Type.INTERFACE, q[1].getValue("type").getValue());
    }

    /** Calls the admin object count with keywords on the given context. */
    private static Value count(AppianScriptContext ctx, Value on) {
        // Uses eval0 with the given context, so the test can compare that context's service
        // context afterwards.
        return get().getFunctions().get(COUNT).eval0(new EvalPath(COUNT), new String[] {"on"}, new Value[] {on}, ctx);
    }

    private static Long constant() {
        return adminContent().createConstant(null, "c", text("v"), false);
    }

    private static Value contentsOf(Type type, Long id) {
        return map("contentsOf", new Value(type, id.intValue()));
    }

    @Test
    void countsASelectionAsTheAdministratorAndRestoresTheContext() {
        String outsider = newUser();
        Long c1 = constant(), c2 = constant();
        String[] members = {adminContent().getContent(c1).getUuid(), adminContent().getContent(c2).getUuid()};
        Long app = adminContent().getIdByUuid(newApp(new String[0], new String[0], members));
        runAs(outsider);
        AppianScriptContext ctx = get().scriptContext();
        ServiceContext mine = ctx.getServiceContext();
        // The application lists neither viewers nor administrators, yet the outsider's count finds
        // both constants, so it runs as the administrator; afterwards the context still holds the
        // outsider's service context.
        assertEquals(2, count(ctx, contentsOf(Type.APPLICATION, app)).longValue());
        assertSame(mine, ctx.getServiceContext());
        Value ids = new Value(Type.CONTENT_CONSTANT.listOf(), new Integer[] {c1.intValue(), c2.intValue(), -5});
        // Ids c1, c2 and -5 with a one-item page from index 2: the expected 2 is the number of
        // existing ids, so -5 is skipped and paging does not cap the count.
        Value page = map("startIndex", Type.INTEGER.valueOf(2), "batchSize", Type.INTEGER.valueOf(1));
        assertEquals(2, get().eval0(COUNT, new String[] {"on", "pagingInfo"}, ids, page).longValue());
    }

    @Test
    void refusesOtherSelectionsProcessModelsUsersAndPositionalCalls() {
        String user = newUser();
        runAs(user);
        // Reports the process model type, so the application created next holds a process model.
        Content pm = new Content() {
            @Override
            public Long getObjectTypeId() {
                return AppianTypeLong.PROCESS_MODEL;
            }
        };
        Long pmId = adminContent().create(pm, Content.UNIQUE_NONE);
        Long app = adminContent().getIdByUuid(newApp(new String[0], new String[0], pm.getUuid()));
        AppianScriptContext ctx = get().scriptContext();
        ServiceContext mine = ctx.getServiceContext();
        // The application's contents (now with a process model), the process model, a user and the
        // knowledge root's contents are each refused, and the context is restored after each
        // throw.
        for (Value on : new Value[] {contentsOf(Type.APPLICATION, app), new Value(Type.PROCESS_MODEL, pmId.intValue()),
                new Value(Type.USER, "user-" + user), contentsOf(Type.FOLDER, ContentConstants.KNOWLEDGE_ROOT)}) {
            AppianRuntimeException e = assertThrows(AppianRuntimeException.class, () -> count(ctx, on));
            assertEquals(ErrorCode.INSUFFICIENT_PRIVILEGES, e.getErrorCode());
            assertSame(mine, ctx.getServiceContext());
        }
        // A positional argument, without on, fails in evaluation instead.
        assertThrows(ExpressionRuntimeException.class, () -> get().eval(COUNT, new Value(Type.RULE, 1)));
    }
}
