/*
 * Consumes batches of object-change messages from a Kafka topic and removes deleted content from
 * deployment packages. The constructor registers the instance with the topic manager, and each
 * batch then goes through processMessages, which keeps only DELETE messages and sorts them by
 * object type id into application UUIDs, datatype UUIDs and other package objects. Datatypes are
 * looked up through an administrator object facade and kept only when deactivated, then join the
 * other package objects. Under admin escalation, deleted applications lose their DDL script
 * documents, ICF documents and packages, while other objects are removed from their packages and
 * those packages get their ICF status rechecked. overrideConsumerProperties tunes fetch settings
 * so deletions arrive in batches.
 */
package com.torneno.deploymentpackages.kafka.message;

import static com.torneno.deploymentpackages.kafka.metrics.PackageCleanupKafkaMetricsCollectorImpl.PACKAGE_CLEANUP_KAFKA_METRICS_COLLECTOR;
import static com.torneno.deploymentpackages.kafka.metrics.PackageCleanupPrometheusMetricsCollector.PACKAGE_CLEANUP_METRICS_COLLECTOR;
import static com.torneno.fullobjectdependency.messaging.DependencyCalculationMessageType.DELETE;
import static com.torneno.ix.analysis.index.IaType.DATA_TYPE;
import static com.torneno.type.AppianTypeLong.APPLICATION;
import static com.torneno.type.AppianTypeLong.DATATYPE;
import static com.google.common.collect.Sets.newHashSetWithExpectedSize;
import static java.util.stream.Collectors.joining;

import com.appian.kafka.KafkaConsumerProcessor;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.icf.IcfRequirementChecker;
import com.torneno.deploymentpackages.kafka.monitoring.PackageCleanupConfiguration;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.entities.PackageDbScript;
import com.torneno.deploymentpackages.persistence.entities.PackageIcfStatus;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.deploymentpackages.util.PackageDoesNotExistException;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.fullobjectdependency.messaging.DependencyCalculationKafkaMessageHandler;
import com.torneno.fullobjectdependency.messaging.DependencyCalculationMessageToken;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.AppianObjectServiceFacade;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.slf4j.Logger;

// Consumes object change messages and removes deleted applications and deleted design objects from
// deployment packages. Deleted datatypes are only removed from packages when they are deactivated.
public class PackageCleanupMessageKafkaConsumer
        implements KafkaConsumerProcessor<DependencyCalculationMessageToken> {

    /**
     * Upper bound on messages per batch, passed to the topic manager when the consumer registers.
     */
    private static final int MAX_ALLOWED_BATCH_SIZE = 200;
    /**
     * Number of deletions expected to arrive together; it scales fetch.min.bytes in
     * overrideConsumerProperties.
     */
    private static final int EXPECTED_MAX_NUMBER_OF_SIMULTANEOUS_DELETIONS = 25;
    /**
     * Sent as fetch.max.wait.ms, so a fetch that has not reached the minimum byte count still
     * returns after this many milliseconds.
     */
    static final int EXTRA_WAIT_TO_ENSURE_BATCH_OPERATION_IN_MSEC = 1000;

    /**
     * Properties requested per datatype from the object facade; only DEACTIVATED is read by
     * filterOutActiveDatatypes.
     */
    static final ObjectPropertyName[] DATATYPE_PROPERTIES = {ObjectPropertyName.UUID, ObjectPropertyName.ID, ObjectPropertyName.DEACTIVATED};
    /**
     * Qualified type name for datatypes, in the same string form that processMessages builds for
     * other objects with Type.getType(...).getQNameAsString(), so datatype package objects are
     * matched the same way.
     */
    static final String DATATYPE_OBJECT_TYPE = Type.getType(AppianTypeLong.DATATYPE).getQNameAsString();

    public static final String KAFKA_TOPIC_ID = "PC_OBJECT_DELETED_KAFKA_TOPIC_ID";
    public static final String CONSUMER_GROUP = "PC_OBJECT_DELETED_GROUP";

    private final PackageService packageService;
    private final LegacyServiceProvider legacyServiceProvider;
    private final Logger logger;
    private final IcfRequirementChecker icfRequirementChecker;
    private final SecurityEscalator securityEscalator;
    private final DependencyCalculationKafkaMessageHandler dependencyCalculationKafkaMessageHandler;

    public PackageCleanupMessageKafkaConsumer(
            KafkaTopicManager kafkaTopicManager,
            PackageCleanupConfiguration packageCleanupConfiguration,
            PackageService packageService,
            LegacyServiceProvider legacyServiceProvider,
            Logger logger,
            IcfRequirementChecker icfRequirementChecker,
            SecurityEscalator securityEscalator,
            DependencyCalculationKafkaMessageHandler dependencyCalculationKafkaMessageHandler) {
        this.packageService = packageService;
        this.legacyServiceProvider = legacyServiceProvider;
        this.logger = logger;
        this.icfRequirementChecker = icfRequirementChecker;
        this.securityEscalator = securityEscalator;
        this.dependencyCalculationKafkaMessageHandler = dependencyCalculationKafkaMessageHandler;

        // Registers this instance as the processor for the topic, with the two configuration
        // getters passed as method references rather than fixed values; the consumer group is
        // shared by all instances built this way.
        kafkaTopicManager.registerQueueConsumer("FOD_OBJECT_CHANGED_TOPIC", KAFKA_TOPIC_ID, MAX_ALLOWED_BATCH_SIZE,
                packageCleanupConfiguration::getHighWaterMarkQueueSize, packageCleanupConfiguration::getHighWaterMarkTimeSec,
                PACKAGE_CLEANUP_KAFKA_METRICS_COLLECTOR, this, CONSUMER_GROUP);
    }

    /**
     * Processes a batch of Kafka messages. Only DELETE messages are handled.
     *
     * 1. Deleted applications: their DB scripts, ICFs and packages are removed.
     *
     * 2. Deleted datatypes: only those that are deactivated are removed from packages.
     *
     * 3. Any other deleted object is removed from the packages that contain it.
     *
     * @param messages the batch messages
     * @return the number of messages processed
     */
    @Override
    public int processMessages(List<DependencyCalculationMessageToken> messages) {
        // Output is built only when debug logging is enabled.
        logMessages(messages);

        // Sized to the batch because each message adds at most one entry. The sets drop repeated
        // UUIDs, while the list keeps a separate entry for each repeated object message.
        final Set<String> deletedAppUuids = newHashSetWithExpectedSize(messages.size());

        final List<PackageObject> deletedPkgObjects = new ArrayList<>(messages.size());
        final Set<TypedUuid> datatypeUuids = newHashSetWithExpectedSize(messages.size());

        messages.stream()
                .filter(m -> DELETE.equals(m.getMessageType()))
                .forEach(m -> {
                    // Type ids are compared as primitive longs, so a message falls into exactly
                    // one of the three branches.
                    if (m.getObjectTypeId() == APPLICATION.longValue()) {
                        deletedAppUuids.add(m.getObjectUuid());
                    } else if (m.getObjectTypeId() == DATATYPE.longValue()) {
                        // datatypes are checked for deactivation before being removed
                        datatypeUuids.add(new TypedUuid(DATA_TYPE, m.getObjectUuid()));
                    } else {
                        // Only UUID and qualified type name are set, which is what
                        // deletePackageObjectsByUuidAndType is given to match against.
                        deletedPkgObjects.add(
                                packageService.packageObjectBuilder()
                                        .setObjectUuid(m.getObjectUuid())
                                        .setObjectType(Type.getType(m.getObjectTypeId()).getQNameAsString())
                                        .build());
                    }
                });

        if (!datatypeUuids.isEmpty()) {
            // The facade is created outside the admin escalation below, so it carries its own
            // administrator service context.
            List<PackageObject> datatypePackageObjects = filterOutActiveDatatypes(datatypeUuids, getAosFacade());
            // filterOutActiveDatatypes returns null for empty input, hence the null check before
            // merging.
            if (datatypePackageObjects != null && datatypePackageObjects.size() > 0) {
                deletedPkgObjects.addAll(datatypePackageObjects);
            }
        }

        if (!deletedAppUuids.isEmpty() || !deletedPkgObjects.isEmpty()) {
            // Both cleanups run as admin only when there is something to delete, and they sit in
            // separate try blocks so that a failure while removing applications still lets object
            // removal run. Exceptions are logged and counted, not rethrown, so processMessages
            // still reports the whole batch as processed.
            securityEscalator.runAsAdmin(
                    () -> {
                        try {
                            // Script and ICF documents are found through package data keyed by app
                            // UUID, so both lookups run before deletePackagesByAppUuids removes
                            // the packages.
                            if (!deletedAppUuids.isEmpty()){
                                // Delete all DdlScripts
                                deleteDbScripts(deletedAppUuids);

                                // Delete all ICFs
                                deleteIcfs(deletedAppUuids);

                                packageService.deletePackagesByAppUuids(deletedAppUuids);
                            }
                        } catch (Exception e) {
                            PACKAGE_CLEANUP_METRICS_COLLECTOR.incrementPackageCleanupExceptions();
                            logger.error("Error while removing deleted apps from deployment packages for message: " + deletedAppUuids, e);
                        }

                        try {
                            if (!deletedPkgObjects.isEmpty()) {
                                // Returns the ids of the packages that lost objects, and only
                                // those packages get their ICF status rechecked.
                                final Set<Long> affectedPackageIds = packageService.deletePackageObjectsByUuidAndType(deletedPkgObjects);
                                refreshPackageIcfStatus(affectedPackageIds);
                            }
                        } catch (Exception e) {
                            PACKAGE_CLEANUP_METRICS_COLLECTOR.incrementPackageCleanupExceptions();
                            logger.error("Error while removing deleted design objects from deployment packages for message: " + deletedPkgObjects, e);
                        }
                    }
            );
        }

        // Counts every message, including non-DELETE ones that were ignored.
        return messages.size();
    }

    private AppianObjectServiceFacade getAosFacade() {
        // Each call builds a new facade bound to the administrator service context.
        AppianScriptContext adminScriptContext = AppianScriptContextBuilder.init().serviceContext(ServiceContextFactory.getAdministratorServiceContext()).build();
        return new AppianObjectServiceFacade(adminScriptContext);
    }

    /**
     * Filter out active Datatypes using an AOS Facade.
     *
     * @return A list of package objects for the deactivated DataTypes, or null if no datatypes were given
     */
    List<PackageObject> filterOutActiveDatatypes(Set<TypedUuid> datatypeUuids, AppianObjectServiceFacade aosFacade) {
        // Null or empty input returns null rather than an empty list.
        if (datatypeUuids == null || datatypeUuids.size() == 0) {
            return null;
        }

        List<PackageObject> datatypePackageObjects = Lists.newArrayListWithExpectedSize(datatypeUuids.size());
        // One bulk lookup for all UUIDs; results come back keyed by UUID string, and a UUID with
        // no entry in the map adds no package object.
        final ImmutableMap<String, Dictionary> resultMap = aosFacade.getAll(Lists.newArrayList(datatypeUuids), DATATYPE_PROPERTIES);

        for (String uuid : resultMap.keySet()) {
            // Only a DEACTIVATED value equal to Value.TRUE counts; false or any other value leaves
            // the datatype in its packages.
            if (Value.TRUE.equals(resultMap.get(uuid).getDevariantValue(ObjectPropertyName.DEACTIVATED.getParameterName()))) {
                datatypePackageObjects.add(
                        packageService.packageObjectBuilder()
                                .setObjectUuid(uuid)
                                .setObjectType(DATATYPE_OBJECT_TYPE)
                                .build()
                );
            }
        }

        return datatypePackageObjects;
    }

    private void refreshPackageIcfStatus(Set<Long> packageIds)
    throws PrivilegeException, PackageDoesNotExistException {
        // Only packages whose status is IS_RECOMMENDED are rechecked. If the objects left in such
        // a package no longer need an ICF, its status becomes NOT_PRESENT; otherwise it is left as
        // is.
        final List<Package> packages = packageService.get(packageIds);
        for (Package pkg: packages) {
            if (pkg.getIcfStatus() == PackageIcfStatus.IS_RECOMMENDED) {
                List<PackageObject> packageObjects = packageService.getPackageObjects(pkg.getId());
                if (!icfRequirementChecker.isIcfRequiredForObjects(packageObjects)) {
                    packageService.update(
                            pkg.getUuid(),
                            p -> p.setIcfStatus(PackageIcfStatus.NOT_PRESENT));
                }
            }
        }
    }

    private void deleteDbScripts(Collection<String> deletedAppUuids)
        throws InvalidContentException, HasChildrenException, PrivilegeException {
        // The script documents of all given apps are gathered first so that one content delete
        // call removes them all.
        List<PackageDbScript> dbScripts = packageService.getPackageDbScriptsByAppUuids(deletedAppUuids);

        // With no scripts, the content service is never called.
        if ( ! dbScripts.isEmpty()){
            Long[] docIds = dbScripts.stream()
                                .map(PackageDbScript::getDdlDocId)
                                .toArray(Long[]::new);

            ContentService contentService = legacyServiceProvider.getContentService();
            contentService.delete(docIds, false);
        }
    }

    private void deleteIcfs(Collection<String> deletedAppUuids)
        throws InvalidContentException, HasChildrenException, PrivilegeException {

        // Paging starts at index 0 with a batch size of -1, reused for each app query.
        PagingInfo pagingInfo = new PagingInfo(0, -1);
        // Queries the packages of each deleted app and collects their ICF document ids, skipping
        // packages whose id is null; all ids are deleted in one call.
        List<Long> icfIdsToDelete = deletedAppUuids.stream()
            .map(deletedAppUuid -> packageService.queryPackagesByAppUuid(null, pagingInfo, deletedAppUuid))
            .map(DataSubset::getData)
            .flatMap(Collection::stream)
            .map(Package::getIcfDocumentId)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        if(!icfIdsToDelete.isEmpty()) {
            Long[] docIds = new Long[icfIdsToDelete.size()];
            icfIdsToDelete.toArray(docIds);
            ContentService contentService = legacyServiceProvider.getContentService();
            contentService.delete(docIds, false);
        }
    }

    @Override
    public void onDeadLetteringDataItems(List<DependencyCalculationMessageToken> messages) {
        // Only logs the count: these messages are committed without any cleanup being done.
        logger.warn("Package Cleanup: Kafka failed to process messages and is committing {} messages to unblock the queue", messages
                .size());
    }

    @Override
    public Class<DependencyCalculationMessageToken> getSupportedMessageType() {
        return DependencyCalculationMessageToken.class;
    }

    private void logMessages(List<DependencyCalculationMessageToken> messages) {
        if (logger.isDebugEnabled()) {
            String messageDump = messages.stream().map(m -> "  - " + m).collect(joining("\n"));
            logger.debug("Received {} events:\n{}", messages.size(), messageDump);
        }
    }

    /**
     * Sets consumer fetch properties before the consumer is created; any failure to size the
     * sample message stops configuration with an IllegalStateException.
     */
    public void overrideConsumerProperties(Properties consumerProperties) {
        // Configure fetch.min.bytes so that kafka sends batches of delete messages, sized from the
        // serialized size of a typical delete message.

        final DependencyCalculationMessageToken typicalMsg
                 // no need to use realistic values, only need to match the size of the "typical" message
                 = new DependencyCalculationMessageToken("_a-0000e749-db95-8000-1dc3-05ef9005ef90_6871", 39L, DELETE, Arrays.asList(
                        "_a-0000e749-db95-8000-1dc3-05ef9005ef90_6872",
                        "_a-0000e749-db95-8000-1dc3-05ef9005ef90_6873"));
        int sizeOfTypicalDeleteMessage;
        try {
            // Serialized with the same handler that encodes messages for the topic, so the byte
            // count matches what actually arrives.
            sizeOfTypicalDeleteMessage = dependencyCalculationKafkaMessageHandler.toKafkaMessageValue(typicalMsg).length;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to compute the size of a delete message", e);
        }
        // Minimum fetch size is the sample size times 25 times 1.5, truncated to int: a 200-byte
        // sample gives 200 * 25 * 1.5 = 7500 bytes.
        consumerProperties.setProperty(ConsumerConfig.FETCH_MIN_BYTES_CONFIG,
                String.valueOf((int) (sizeOfTypicalDeleteMessage * EXPECTED_MAX_NUMBER_OF_SIMULTANEOUS_DELETIONS * 1.5)));
        consumerProperties.setProperty(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG,
                String.valueOf(EXTRA_WAIT_TO_ENSURE_BATCH_OPERATION_IN_MSEC));
    }
}
