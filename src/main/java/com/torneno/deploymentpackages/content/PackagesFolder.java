/*
 * Resolves, at construction, the id of the system folder that holds package documents, identified
 * by a fixed UUID under the knowledge root. If the folder exists, its security is reapplied;
 * otherwise the folder is created and then secured. Errors in creating or securing the folder are
 * logged instead of thrown, and getId returns null when no id was obtained.
 */
package com.torneno.deploymentpackages.content;

import com.torneno.features.FeatureToggleClient;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.Folder;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;

import java.util.function.LongSupplier;

import org.apache.log4j.Logger;

public class PackagesFolder {
    private static final Logger LOG = Logger.getLogger(PackagesFolder.class);
    private final Long packagesFolderId;
    private final ContentService contentService;
    private final FeatureToggleClient featureToggleClient;

    public PackagesFolder(ContentService contentService, LongSupplier designerGroupIdSupplier, FeatureToggleClient featureToggleClient) {
        this.contentService = contentService;
        this.featureToggleClient = featureToggleClient;
        // Makes content-service calls during construction, so the folder exists, or the failure
        // has been logged, before getId is ever called.
        packagesFolderId = getOrCreatePackagesFolder(designerGroupIdSupplier.getAsLong());
    }

    private Long getOrCreatePackagesFolder(Long designerGroupId) {

        Long pkgFolderId = contentService.getIdByUuid("SYSTEM_FOLDER_PACKAGES");

        if (pkgFolderId == null) {
            try {
                pkgFolderId = createFolder(designerGroupId);
            } catch (Exception e) {
                LOG.error("Error creating system packages folder", e);
            }
        } else {
                // Reapplied on every construction, so an existing folder's role map is reset to
                // the same state a newly created folder gets.
                try {
                    setSecurityToAdmins(pkgFolderId);
                } catch (Exception e) {
                    LOG.error("Unable to obtain the package folder",e);
                }
        }

        return pkgFolderId;
    }

    public Long getId() { return packagesFolderId; }

    private Long createFolder(Long designerGroupId) throws Exception {
        Folder folder = new KnowledgeFolder();
        folder.setName("###SYSTEM_PACKAGES_FOLDER");
        folder.setParent(ContentConstants.KNOWLEDGE_ROOT);
        folder.removeSecurity(14);
        folder.setUuid("SYSTEM_FOLDER_PACKAGES");
        folder.setDescription("Folder containing the database scripts, plugins and other documents belonging to packages.");
        Long contentId = contentService.create(folder, ContentConstants.UNIQUE_NONE);
        setSecurityToAdmins(contentId);
        return contentId;
    }

    private void setSecurityToAdmins(Long contentId) throws InvalidContentException, PrivilegeException {
        ContentRoleMap roleMap = new ContentRoleMap();
        roleMap.setSecurity(0);
        // Applies the role map to every version of the folder.
        contentService.setRoleMapForAllVersions(contentId, roleMap, Boolean.FALSE);
    }
}
