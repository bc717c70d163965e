/*
 * Stand-in for the platform's content service: one in-memory content store for the whole host
 * (folders, documents, applications, constants and any other Content), used as the bound user.
 */
package com.torneno.suiteapi.content;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

public class ContentService {
    /** The live items by id; a deleted item is removed. */
    private static final Map<Long, Content> ITEMS = new ConcurrentSkipListMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(ContentConstants.KNOWLEDGE_ROOT);

    static {
        // The host's system folders: the knowledge root (the first id) and the import-export folder in it.
        ContentService admin = new ContentService(ServiceContextFactory.getAdministratorServiceContext());
        admin.create(folder("SYSTEM_KNOWLEDGE_ROOT", null), ContentConstants.UNIQUE_NONE);
        admin.create(folder("SYSTEM_FOLDER_IX", ContentConstants.KNOWLEDGE_ROOT), ContentConstants.UNIQUE_NONE);
    }

    protected final ServiceContext serviceContext;

    public ContentService(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    private static Content folder(String uuid, Long parent) {
        Folder folder = new KnowledgeFolder();
        folder.setUuid(uuid);
        folder.setName(uuid);
        folder.setParent(parent);
        return folder;
    }

    /** Every live content item, any kind, by id. */
    public List<Content> listAll() {
        return new ArrayList<>(ITEMS.values());
    }

    /** The live item with this id, or null. */
    public Content getContent(Long id) {
        return id == null ? null : ITEMS.get(id);
    }

    /** Stores the item with a new id, the bound user as creator and the current time; a missing uuid is generated. Uniqueness is not enforced. */
    public Long create(Content content, Integer unique) {
        content.setId(NEXT_ID.getAndIncrement());
        if (content.getUuid() == null) {
            content.setUuid(UUID.randomUUID().toString());
        }
        content.setCreator(serviceContext.getUsername());
        content.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
        ITEMS.put(content.getId(), content);
        return content.getId();
    }

    /** Setup: creates an application with its viewers, administrators (user uuids) and member objects' uuids. */
    public Long createApplication(String uuid, String name, String[] viewerUuids, String[] administratorUuids, String... objectUuids) {
        return create(new Application(uuid, name, viewerUuids, administratorUuids, objectUuids), ContentConstants.UNIQUE_NONE);
    }

    /** Setup: creates a constant. */
    public Long createConstant(String uuid, String name, Value value, boolean environmentSpecific) {
        return create(new Constant(uuid, name, value, environmentSpecific), ContentConstants.UNIQUE_NONE);
    }

    public Long getIdByUuid(String uuid) {
        return ITEMS.values().stream().filter(c -> Objects.equals(uuid, c.getUuid())).map(Content::getId).findFirst().orElse(null);
    }

    /** The id of each uuid, in order; null for an unknown one. */
    public Long[] getIdsByUuid(String[] uuids) {
        return Arrays.stream(uuids).map(this::getIdByUuid).toArray(Long[]::new);
    }

    /** The item's version: this store keeps one version, which is both the original and the current. */
    @SuppressWarnings("unchecked")
    public <T extends Content> T getVersion(Long id, Integer version) throws InvalidContentException, InvalidVersionException {
        checkVersion(version);
        return (T) live(id);
    }

    /** The live items among the ids at the version, of the kinds in the type mask. */
    public ResultList getVersionsList(Long[] ids, Integer version, int typeMask) throws InvalidVersionException, InvalidTypeMaskException {
        checkVersion(version);
        return list(ids, typeMask);
    }

    public Document[] download(Long id, Integer version, Boolean unused) throws InvalidContentException, InvalidVersionException {
        Content content = getVersion(id, version);
        if (!(content instanceof Document)) {
            throw new InvalidContentException("Content " + id + " is not a document");
        }
        return new Document[] {(Document) content};
    }

    /** Creates the document now; its content is what is written to the stream, stored on close. */
    public ContentUploadOutputStream uploadDocument(Document document, Integer unique) {
        create(document, unique);
        return new ContentUploadOutputStream(document);
    }

    /** Copies the items into the folder; a document copy is empty until its reference's copyContents. */
    public CopyReference[] copy(Long[] ids, Long targetFolderId) throws InvalidContentException {
        folderOf(targetFolderId);
        List<Content> sources = new ArrayList<>();
        for (Long id : ids) {
            sources.add(live(id));
        }
        List<CopyReference> references = new ArrayList<>();
        for (Content source : sources) {
            Content target = source.clone();
            target.setUuid(null);
            target.setParent(targetFolderId);
            if (target instanceof Document) {
                ((Document) target).setData(null);
            }
            create(target, ContentConstants.UNIQUE_NONE);
            references.add(new CopyReference(source, target));
        }
        return references.toArray(new CopyReference[0]);
    }

    /**
     * Deletes the items, all or none: a folder that holds live content is refused, and only the
     * administrator or an item's creator may delete it. Ids already gone are passed over.
     * Returns the number deleted.
     */
    public int delete(Long[] ids, Boolean unused) throws InvalidContentException, HasChildrenException, PrivilegeException {
        List<Content> items = new ArrayList<>();
        for (Long id : ids) {
            Content content = getContent(id);
            if (content == null) {
                continue;
            }
            checkCanChange(content);
            if (content instanceof Folder && ITEMS.values().stream().anyMatch(c -> id.equals(c.getParent()))) {
                throw new HasChildrenException("Folder " + id + " is not empty");
            }
            items.add(content);
        }
        items.forEach(c -> ITEMS.remove(c.getId()));
        return items.size();
    }

    /** Sets the item's security; an application also takes the role map's viewers and administrators. */
    public void setRoleMapForAllVersions(Long id, ContentRoleMap roleMap, Boolean unused) throws InvalidContentException, PrivilegeException {
        Content content = live(id);
        checkCanChange(content);
        content.setSecurity(roleMap.getSecurity());
        if (content instanceof Application) {
            ((Application) content).setRoleMap(roleMap);
        }
    }

    public boolean canViewApplication(String appUuid, String userUuid) {
        Application app = application(appUuid);
        return app != null && (canAdminister(app, userUuid) || app.getRoleMap().getViewers().contains(userUuid));
    }

    public boolean canAdministerApplication(String appUuid, String userUuid) {
        Application app = application(appUuid);
        return app != null && canAdminister(app, userUuid);
    }

    private static boolean canAdminister(Application app, String userUuid) {
        return ExtendedUserService.ADMIN_UUID.equals(userUuid) || app.getRoleMap().getAdministrators().contains(userUuid);
    }

    private Application application(String appUuid) {
        Content content = getContent(getIdByUuid(appUuid));
        return content instanceof Application ? (Application) content : null;
    }

    protected Content live(Long id) throws InvalidContentException {
        Content content = getContent(id);
        if (content == null) {
            throw new InvalidContentException("No content with id " + id);
        }
        return content;
    }

    protected Folder folderOf(Long id) throws InvalidContentException {
        Content content = live(id);
        if (!(content instanceof Folder)) {
            throw new InvalidContentException("Content " + id + " is not a folder");
        }
        return (Folder) content;
    }

    /** The live items among the ids; type mask bits: 1 documents, 2 folders, 4 to 128 any other kind. */
    protected ResultList list(Long[] ids, int typeMask) throws InvalidTypeMaskException {
        if (typeMask <= 0 || typeMask > 255) {
            throw new InvalidTypeMaskException("Invalid type mask " + typeMask);
        }
        return new ResultList(Arrays.stream(ids).map(this::getContent).filter(Objects::nonNull)
                .filter(c -> (typeMask & (c instanceof Document ? 1 : c instanceof Folder ? 2 : 252)) != 0)
                .toArray(Content[]::new));
    }

    private void checkCanChange(Content content) throws PrivilegeException {
        if (!serviceContext.isAdministrator() && !Objects.equals(serviceContext.getUsername(), content.getCreator())) {
            throw new PrivilegeException(serviceContext.getUsername() + " may not change content " + content.getId());
        }
    }

    private static void checkVersion(Integer version) throws InvalidVersionException {
        if (version == null || (version != ContentConstants.VERSION_CURRENT && version != ContentConstants.VERSION_ORIGINAL)) {
            throw new InvalidVersionException("No version " + version);
        }
    }
}
