/*
 * Runs three features end to end through the TestPlatform helpers. The first is the per-user,
 * per-package banner timestamp cache, reached through expression functions. The second is cleanup
 * of packages, their documents and their objects when object-change messages are published to the
 * Kafka topic. The third is the package metrics figures and the CSV log rows built from them. Each
 * test makes its own users, applications and random uuids, and compares against figures read
 * before acting. Helpers at the end build packages from uuid/type pairs, dependent-free messages
 * and small SQL documents, and fetch the PackageService and KafkaTopicManager beans.
 */
package com.torneno.deploymentpackages;

import static com.torneno.deploymentpackages.TestPlatform.adminContent;
import static com.torneno.deploymentpackages.TestPlatform.createPackage;
import static com.torneno.deploymentpackages.TestPlatform.get;
import static com.torneno.deploymentpackages.TestPlatform.newApp;
import static com.torneno.deploymentpackages.TestPlatform.newUser;
import static com.torneno.deploymentpackages.TestPlatform.runAs;
import static com.torneno.deploymentpackages.TestPlatform.text;
import static com.torneno.deploymentpackages.kafka.metrics.PackageCleanupPrometheusMetricsCollector.PACKAGE_CLEANUP_METRICS_COLLECTOR;
import static com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus.IS_RECOMMENDED;
import static com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus.NOT_PRESENT;
import static com.torneno.fullobjectdependency.messaging.DependencyCalculationMessageType.DELETE;
import static com.torneno.fullobjectdependency.messaging.DependencyCalculationMessageType.UPDATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.cache.AppianCacheFactory;
import com.torneno.cache.CacheAttributesBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.monitoring.PackageMetrics;
import com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.deploymentpackages.persistence.service.PackageMetricsStats;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.fullobjectdependency.messaging.DependencyCalculationKafkaMessageHandler;
import com.torneno.fullobjectdependency.messaging.DependencyCalculationMessageToken;
import com.torneno.fullobjectdependency.messaging.DependencyCalculationMessageType;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The Smart Reminder banner cache, package cleanup over Kafka and the package metrics log. */
class CacheCleanupMetricsTest {
    /**
     * Every publish in these tests goes to this topic.
     */
    private static final String TOPIC = "FOD_OBJECT_CHANGED_TOPIC";
    /**
     * Type QName strings as stored on package objects; objects() shows each object as this string,
     * a space, then its uuid.
     */
    private static final String CONST = Type.CONTENT_CONSTANT.getQNameAsString();
    private static final String RULE = Type.RULE.getQNameAsString();
    private static final String DT = Type.DATATYPE.getQNameAsString();

    @Test
    void bannerReviewIsStoredPerUserAndPackageAndReadBackAsTimestamp() {
        // pkg is a bare random uuid, not a created package, because the cache keys only on the two
        // strings.
        String user = newUser(), other = newUser(), pkg = uuid();
        runAs(user);
        assertNull(get().eval("getPackageSmartReminderBannerCacheItem", text(user), text(pkg)));
        long before = System.currentTimeMillis();
        // The put records the current time, so the stored time must fall between the two clock
        // reads around it.
        assertEquals(Value.TRUE, get().react("package_smart_reminder_cache_put", text(user), text(pkg)));
        long after = System.currentTimeMillis();
        Value read = get().eval("getPackageSmartReminderBannerCacheItem", text(user), text(pkg));
        assertEquals(Type.TIMESTAMP, read.getType());
        long ts = ((Timestamp) read.getValue()).getTime();
        assertTrue(before <= ts && ts <= after);
        // the factory's cache of that name holds it under "user.package"
        Object cached = AppianCacheFactory.getInstance().getCache(new CacheAttributesBuilder()
                .setCacheName("packageSmartReminderBannerCache").createCacheAttributes()).get(user + "." + pkg);
        // The cache holds the raw millisecond count, which is equal to the timestamp that the read
        // function returns.
        assertEquals(ts, cached);
        // Entries are per user, so a second user sees nothing for the same package.
        assertNull(get().eval("getPackageSmartReminderBannerCacheItem", text(other), text(pkg)));
        // An empty user uuid makes the put throw, and the next read shows that nothing was stored
        // under it.
        assertThrows(NullPointerException.class,
                () -> get().react("package_smart_reminder_cache_put", text(""), text(pkg)));
        assertNull(get().eval("getPackageSmartReminderBannerCacheItem", text(""), text(pkg)));
    }

    @Test
    void publishedDeletesCleanPackages() throws Exception {
        String user = newUser();
        // The application of gone is deleted by the first message, while packages in kept only
        // lose objects.
        String gone = app(user), kept = app(user);
        runAs(user);
        PackageService ps = service();
        String doomed = createPackage(gone, "Doomed");
        // These documents have no parent folder. They become the doomed package's script and ICF,
        // and must disappear with it.
        Long script = doc(null), icf = doc(null);
        ps.updateDataSourceForPackageConcurrent(ps.getByUuid(doomed), "ds", List.of(script));
        ps.update(doomed, p -> p.setIcfDocumentId(icf));

        String envConst = uuid(), plainConst = uuid();
        // The two constants differ only in createConstant's last flag. envConst receives no
        // message, while plainConst receives an UPDATE message.
        adminContent().createConstant(envConst, "env", text("x"), true);
        adminContent().createConstant(plainConst, "plain", text("y"), false);
        String rule = uuid(), active = uuid(), deactivated = uuid();
        TypeService.putDatatype(active, false);
        TypeService.putDatatype(deactivated, true);
        // After cleanup, stays keeps only envConst and active, and still reads IS_RECOMMENDED. It
        // loses rule and deactivated to their delete messages.
        String stays = packageWith(kept, IS_RECOMMENDED, envConst, CONST, rule, RULE, active, DT, deactivated, DT);
        // After cleanup, drops holds only plainConst and its status reads NOT_PRESENT.
        String drops = packageWith(kept, IS_RECOMMENDED, plainConst, CONST, rule, RULE);
        // Only an UPDATE message touches this package, and that leaves its object in place.
        String updated = packageWith(kept, NOT_PRESENT, plainConst, CONST);

        // more messages than one batch holds; the rule's delete comes in the second batch
        List<DependencyCalculationMessageToken> messages = new ArrayList<>();
        messages.add(msg(gone, AppianTypeLong.APPLICATION, DELETE));
        messages.add(msg(active, AppianTypeLong.DATATYPE, DELETE));
        messages.add(msg(deactivated, AppianTypeLong.DATATYPE, DELETE));
        messages.add(msg(plainConst, AppianTypeLong.CONTENT_CONSTANT, UPDATE));
        // Four named messages plus 206 filler rule deletes make 210 messages. The real rule delete
        // is therefore the 211th, beyond the 200 records of one poll.
        while (messages.size() < 210) {
            messages.add(msg(uuid(), AppianTypeLong.RULE, DELETE));
        }
        messages.add(msg(rule, AppianTypeLong.RULE, DELETE));
        // Read before publishing, so the later assertion shows that this cleanup added no counted
        // exceptions.
        double errors = PACKAGE_CLEANUP_METRICS_COLLECTOR.getPackageCleanupExceptionsCount();
        // Results are checked right after this call, with no waiting.
        topics().publish(TOPIC, messages.toArray());

        assertNull(ps.getByUuid(doomed));
        assertNull(adminContent().getContent(script));
        assertNull(adminContent().getContent(icf));
        assertEquals(List.of(CONST + " " + envConst, DT + " " + active), objects(stays));
        assertEquals(IS_RECOMMENDED, ps.getByUuid(stays).getIcfStatus());
        assertEquals(List.of(CONST + " " + plainConst), objects(drops));
        assertEquals(NOT_PRESENT, ps.getByUuid(drops).getIcfStatus());
        assertEquals(List.of(CONST + " " + plainConst), objects(updated));
        assertEquals(errors, PACKAGE_CLEANUP_METRICS_COLLECTOR.getPackageCleanupExceptionsCount());

        Properties props = topics().getConsumerProperties("PC_OBJECT_DELETED_KAFKA_TOPIC_ID");
        String u = "_a-0000e749-db95-8000-1dc3-05ef9005ef90_687";
        // typical is the encoded length of one delete token with two dependents. fetch.min.bytes
        // must be typical × 25 × 1.5, truncated; for example, 100 bytes gives 3750.
        int typical = new DependencyCalculationKafkaMessageHandler().toKafkaMessageValue(
                new DependencyCalculationMessageToken(u + 1, 39L, DELETE, List.of(u + 2, u + 3))).length;
        assertEquals("200", props.getProperty("max.poll.records"));
        assertEquals(String.valueOf((int) (typical * 25 * 1.5)), props.getProperty("fetch.min.bytes"));
        assertEquals("1000", props.getProperty("fetch.max.wait.ms"));
    }

    /**
     * One failing application cleanup is counted exactly once and adds no dead letter. It does not
     * stop the rule delete in the same publish from being applied.
     */
    @Test
    void failingAppCleanupIsCountedAndTheBatchStillRemovesObjects() throws Exception {
        String user = newUser();
        String app = app(user), other = app(user);
        runAs(user);
        PackageService ps = service();
        String pkg = createPackage(app, "Blocked");
        Long folderId = adminContent().create(new KnowledgeFolder(), Content.UNIQUE_NONE);
        // The document placed in the folder makes the folder non-empty.
        doc(folderId);
        // a script that is a non-empty folder: its deletion fails
        ps.updateDataSourceForPackageConcurrent(ps.getByUuid(pkg), "ds", List.of(folderId));
        String rule = uuid();
        // holder, in another application, holds the deleted rule and one random rule, so exactly
        // the random one must remain afterwards.
        String holder = packageWith(other, NOT_PRESENT, rule, RULE, uuid(), RULE);

        double errors = PACKAGE_CLEANUP_METRICS_COLLECTOR.getPackageCleanupExceptionsCount();
        int dead = topics().getDeadLetters().size();
        topics().publish(TOPIC, msg(app, AppianTypeLong.APPLICATION, DELETE), msg(rule, AppianTypeLong.RULE, DELETE));

        assertEquals(errors + 1, PACKAGE_CLEANUP_METRICS_COLLECTOR.getPackageCleanupExceptionsCount());
        assertEquals(dead, topics().getDeadLetters().size());
        // The package whose script could not be deleted is left in place.
        assertNotNull(ps.getByUuid(pkg));
        assertEquals(1, objects(holder).size());
        assertTrue(!objects(holder).get(0).endsWith(rule));
    }

    /**
     * Measures what two new packages add to the figures. One package has eleven rules, a
     * description, a link, the app-config flag, an ICF, two scripts and a plug-in. The other
     * shares one rule with it.
     */
    @Test
    void metricsLogRowsShowTheDatabaseFigures() throws Exception {
        String user = newUser(), app = app(user), shared = uuid();
        runAs(user);
        PackageService ps = service();
        PackageMetricsStats s0 = ps.getPackageMetricsStats();
        // full holds shared plus ten random rules, eleven objects in all, which matches the later
        // lower bound of 11.
        List<String> objs = new ArrayList<>(List.of(shared, RULE));
        for (int i = 0; i < 10; i++) {
            objs.addAll(List.of(uuid(), RULE));
        }
        String full = packageWith(app, NOT_PRESENT, objs.toArray(new String[0]));
        packageWith(app, NOT_PRESENT, shared, RULE);
        Long icf = doc(null);
        ps.update(full, p -> p.setDescription("d").setProjMgmtUrl("https://t/1").setIncludeAppConfig(true)
                .setIcfDocumentId(icf));
        ps.updateDataSourceForPackageConcurrent(ps.getByUuid(full), "ds", List.of(doc(null), doc(null)));
        ps.addPackagePlugins(full, List.of(ps.packagePluginBuilder().setPluginKey("p.one")));
        PackageMetricsStats s1 = ps.getPackageMetricsStats();
        long t1 = System.currentTimeMillis();

        // what the two packages add, column by column (oldest and maxima masked)
        List<Object> r0 = row(s0), r1 = row(s1);
        long[] d = new long[31];
        for (int i = 0; i < 31; i++) {
            // Masked positions are set to 0 instead of being subtracted, so the expected string
            // shows 0 there whatever else is stored. Every other figure must be a Long for the
            // cast to succeed.
            d[i] = Set.of(5, 10, 17, 22, 27).contains(i) ? 0 : (Long) r1.get(i) - (Long) r0.get(i);
        }
        assertEquals("[1, 2, 1, 1, 2, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1]",
                Arrays.toString(d));
        // Maxima can only be bounded from below, because other packages in the store may exceed
        // these counts.
        assertTrue(s1.getMaximumObjectsCount() >= 11 && s1.getMaxScriptsForAnyPackage() >= 2
                && s1.getMaxPluginsForAnyPackage() >= 1 && s1.getMaximumPackagesCount() >= 2);

        // a row written after that shows these figures, under the layout's header
        String header = new PackageMetrics.Layout().getHeader().trim();
        // The header has one more column than the 31 figures. That first column holds a number
        // that is compared against t1.
        assertEquals(32, header.split(",").length);
        List<String> expected = r1.stream().map(String::valueOf).collect(Collectors.toList());
        boolean found = false;
        // Polls up to 100 times at 100 ms, about ten seconds, for the scheduled logger to write a
        // matching row.
        for (int i = 0; i < 100 && !found; i++) {
            Thread.sleep(100);
            // NUL characters are stripped from each line before it is compared.
            List<String> lines = Files.readAllLines(Path.of("logs/package-metrics.csv")).stream()
                    .map(l -> l.replace("\0", "")).collect(Collectors.toList());
            // A matching row has 32 fields, a numeric first field no earlier than t1, and fields 1
            // to 31 equal to the figures as strings. The -1 limit keeps trailing empty fields, so
            // the count stays exact.
            found = lines.contains(header) && lines.stream().map(l -> List.of(l.split(",", -1))).anyMatch(row ->
                    row.size() == 32 && row.get(0).matches("\\d+") && Long.parseLong(row.get(0)) >= t1
                    && row.subList(1, 32).equals(expected));
        }
        assertTrue(found);
    }

    /** The figures in the log's column order, as the scheduler gives them to the logger. */
    @SuppressWarnings("unchecked")
    private static List<Object> row(PackageMetricsStats stats) throws Exception {
        // The method is not public, hence setAccessible, and it is static, hence the null
        // receiver.
        Method m = PackageMetrics.class.getDeclaredMethod("getStatsAsList", PackageMetricsStats.class);
        m.setAccessible(true);
        return (List<Object>) m.invoke(null, stats);
    }

    private static String app(String admin) {
        // The given user is passed in newApp's second list, and the first list is empty.
        return newApp(new String[0], new String[] {admin});
    }

    /**
     * Takes alternating uuid and type strings; for example, (u1, RULE, u2, DT) gives two objects.
     * An odd count throws on the last index. The ICF status is set only after the objects are
     * added.
     */
    private static String packageWith(String app, PackageIcfStatus status, String... uuidsAndTypes) throws Exception {
        PackageService ps = service();
        String pkg = createPackage(app, "P " + uuid());
        List<PackageObject> objects = new ArrayList<>();
        for (int i = 0; i < uuidsAndTypes.length; i += 2) {
            objects.add(ps.packageObjectBuilder().setObjectUuid(uuidsAndTypes[i]).setObjectType(uuidsAndTypes[i + 1]).build());
        }
        ps.addPackageObjects(pkg, objects);
        ps.update(pkg, p -> p.setIcfStatus(status));
        return pkg;
    }

    private static List<String> objects(String pkg) {
        // Lists the objects in the order the service returns them, as their toString forms.
        return service().getPackageObjects(service().getByUuid(pkg).getId()).stream().map(PackageObject::toString)
                .collect(Collectors.toList());
    }

    private static DependencyCalculationMessageToken msg(String uuid, Long typeId, DependencyCalculationMessageType type) {
        // Each message carries an empty list of dependent uuids.
        return new DependencyCalculationMessageToken(uuid, typeId, type, List.of());
    }

    /**
     * Creates a small SQL document as administrator, in the given folder or with no parent when
     * null, and returns its id.
     */
    private static Long doc(Long parent) {
        Document doc = new Document(parent, "doc", "sql");
        doc.setData("SELECT 1".getBytes());
        return adminContent().create(doc, Content.UNIQUE_NONE);
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    private static PackageService service() {
        // Each call fetches the bean from the test platform's Spring context.
        return get().getContext().getBean(PackageService.class);
    }

    private static KafkaTopicManager topics() {
        return get().getContext().getBean(KafkaTopicManager.class);
    }
}
