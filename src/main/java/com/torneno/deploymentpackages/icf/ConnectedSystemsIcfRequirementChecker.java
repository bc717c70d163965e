/*
 * Decides whether the connected systems and outbound integrations among a package's objects need
 * an ICF, and passes the same full object list to the next checker in the chain when none do.
 * Objects of those two types are picked out by type qname, their UUIDs are turned into content
 * ids, and the ids are loaded in pages of batchSize through the content service. Each loaded
 * object is asked whether it has ICF properties by the generator that matches its class. The first
 * hit returns true without loading later pages or calling the next checker.
 */
package com.torneno.deploymentpackages.icf;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.http.ix.OutboundIntegrationIcfPropertyGenerator;
import com.torneno.core.expr.portable.Type;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.ix.data.connectedsystemix.ConnectedSystemIcfPropertyGenerator;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Class which checks for the need of an Initial Configurations File (ICF) for Connected System and Outbound
 * Integration objects.
 *
 * Note: The functionality respects batch sizes in order to avoid memory
 * constraints and optimize a potentially costly operation of fetching these entities to check if they
 * require some property to be set in the environment before import.
 */
public class ConnectedSystemsIcfRequirementChecker extends BaseIcfRequirementChecker {
    /**
     * Page size for loading content; Lists.partition rejects zero or a negative value, so this
     * must be positive.
     */
    private final int batchSize;
    private final LegacyServiceProvider legacyServiceProvider;
    private final OutboundIntegrationIcfPropertyGenerator outboundIntegrationIcfPropertyGenerator;
    private final ConnectedSystemIcfPropertyGenerator connectedSystemIcfPropertyGenerator;
    private final String qnameOfConnectedSystem;
    private final String qnameOfOutboundIntegration;

    public ConnectedSystemsIcfRequirementChecker(
            final int batchSize,
            final LegacyServiceProvider legacyServiceProvider,
            final OutboundIntegrationIcfPropertyGenerator outboundIntegrationIcfPropertyGenerator,
            final ConnectedSystemIcfPropertyGenerator connectedSystemIcfPropertyGenerator) {
        this.batchSize = batchSize;
        this.legacyServiceProvider = legacyServiceProvider;
        this.outboundIntegrationIcfPropertyGenerator = outboundIntegrationIcfPropertyGenerator;
        this.connectedSystemIcfPropertyGenerator = connectedSystemIcfPropertyGenerator;
        // Type qnames are resolved once here and compared against PackageObject::getObjectType to
        // pick out the two handled types.
        this.qnameOfConnectedSystem = Type.CONNECTED_SYSTEM.getQNameAsString();
        this.qnameOfOutboundIntegration = Type.OUTBOUND_INTEGRATION.getQNameAsString();
    }

    /**
     * Will check to see if a list of package objects require ICF. All values of package objects are checked to
     * see if they require an ICF property for the object.
     *
     * @param packageObjects The list of package objects to check.
     * @return True if an ICF is required, otherwise false.
     */
    @Override
    public boolean isIcfRequiredForObjects(final List<PackageObject> packageObjects) {
        // Each object is filed under its type string, and a type with no objects gets no key,
        // hence the Optional fallbacks to an empty list below. Collectors.groupingBy throws if any
        // object's type is null.
        Map<String, List<PackageObject>> packageObjectsGroupedByType =
                packageObjects.stream().collect(Collectors.groupingBy(PackageObject::getObjectType));

        final List<PackageObject> connectedSystemsOnly = Optional.ofNullable(
                packageObjectsGroupedByType.get(qnameOfConnectedSystem)
        ).orElseGet(Collections::emptyList);
        final List<PackageObject> integrationsOnly = Optional.ofNullable(
                packageObjectsGroupedByType.get(qnameOfOutboundIntegration)
        ).orElseGet(Collections::emptyList);
        // Connected systems come first, then integrations, and that order carries into the UUID
        // list and the pages.
        final List<PackageObject> connectedSystemsAndIntegrations = Stream.concat(
                connectedSystemsOnly.stream(),
                integrationsOnly.stream()
        ).collect(Collectors.toList());

        final List<String> contentUuids = connectedSystemsAndIntegrations.stream().map(PackageObject::getObjectUuid)
                .collect(Collectors.toList());

        // With nothing of either type, or no UUID resolving to an id, no content is loaded and the
        // decision passes to the next checker with the original, unfiltered list.
        if(contentUuids.isEmpty()) {
            return super.isIcfRequiredForObjects(packageObjects);
        }
        List<Long> contentIds = getContentIdsFromUuids(contentUuids);
        if(contentIds.isEmpty()) {
            return super.isIcfRequiredForObjects(packageObjects);
        }

        // For example, 45 ids with a batch size of 20 give pages of 20, 20 and 5, and the loop
        // stops at the first page that needs an ICF.
        List<List<Long>> pagesOfContentIds = Lists.partition(contentIds, batchSize);
        for(List<Long> pageOfContentIds : pagesOfContentIds) {
            if(doContentIdsRequireIcf(pageOfContentIds)) {
                return true;
            }
        }

        return super.isIcfRequiredForObjects(packageObjects);
    }

    private List<Long> getContentIdsFromUuids(final List<String> contentUuids) {
        ContentService contentService = legacyServiceProvider.getContentService();
        // All UUIDs go to the service in one call; null entries in its result are dropped, so the
        // returned list can be shorter than the input.
        return Stream
                .of(contentService.getIdsByUuid(contentUuids.toArray(new String[0])))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private boolean doContentIdsRequireIcf(final List<Long> pageOfContentIds) {
        ContentService contentService = legacyServiceProvider.getContentService();
        try {
            ResultList contentList = contentService.getVersionsList(
                    pageOfContentIds.toArray(new Long[0]),
                    ContentConstants.VERSION_CURRENT,
                    255
            );
            // An empty result means this page needs no ICF, and the caller moves on to the next
            // page.
            if(contentList.getNumResults() <= 0) {
                return false;
            }
            Content[] contentObjects = (Content[]) contentList.getResults();
            if(!doContentObjectsRequireIcf(contentObjects)) {
                return false;
            }
        } catch (InvalidVersionException | InvalidTypeMaskException e) {
            // The checked version and type mask exceptions are rethrown unchecked, so they end the
            // whole chain instead of falling through to the next checker.
            throw new IllegalStateException("Got an unexpected problem while executing IcfRequirementChecker", e);
        }

        return true;
    }

    /**
     * Returns true as soon as one object has ICF properties. Any object that is neither a
     * ConnectedSystem nor an OutboundIntegration, null included, throws, since the ids came only
     * from those two types.
     */
    private boolean doContentObjectsRequireIcf(Content[] contentObjs) {
        for(Content contentObj : contentObjs) {
            if(contentObj instanceof ConnectedSystem) {
                if(connectedSystemIcfPropertyGenerator.hasIcfProperties((ConnectedSystem) contentObj)) {
                    return true;
                }
            } else if(contentObj instanceof OutboundIntegration) {
                if(outboundIntegrationIcfPropertyGenerator.hasIcfProperties((OutboundIntegration) contentObj)) {
                    return true;
                }
            } else {
                throw new IllegalStateException(
                        "Received an unexpected Content type: "
                                + (contentObj == null ? "<null>" : contentObj.getClass().getName())
                );
            }
        }

        return false;
    }
}
