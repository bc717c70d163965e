/*
 * Copies a set of documents into a target folder as administrator and reports which new document
 * came from which source. The content service copy produces copy references, each reference then
 * copies its contents, and the references are turned into a source-to-target id map. All of this
 * runs inside one escalated call.
 */
package com.torneno.deploymentpackages.content;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.CopyReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

public class DocumentCopyHelper {
    private final transient LegacyServiceProvider legacyServiceProvider;
    private final SecurityEscalator securityEscalator;

    public DocumentCopyHelper(LegacyServiceProvider legacyServiceProvider, SecurityEscalator securityEscalator) {
        this.legacyServiceProvider = legacyServiceProvider;
        this.securityEscalator = securityEscalator;
    }

    public Map<Long, Long> copyDocuments(Long targetFolderId, Set<Long> sourceDocIds) throws Exception {
        // if sourceDocIds are null or empty then return empty map
        if (sourceDocIds == null || sourceDocIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // Built as a Callable so that every content-service step, including fetching the service,
        // runs inside the admin escalation rather than as the caller.
        Callable<Map<Long, Long>> copyOperation = () -> {
            ContentService contentService = legacyServiceProvider.getContentService();
            CopyReference[] copyReferences = contentService.copy(sourceDocIds.toArray(new Long[0]), targetFolderId);

            // Copy document contents for each copy reference
            for (CopyReference copyReference : copyReferences) {
                copyReference.copyContents();
            }

            // Construct map and return
            return Arrays.stream(copyReferences)
                    .collect(Collectors.toMap(CopyReference::getSource, CopyReference::getTarget));
        };

        return securityEscalator.runAsAdminWithException(copyOperation);
    }
}
