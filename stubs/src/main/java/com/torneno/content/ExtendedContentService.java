/*
 * Stand-in for the platform's extended content service: the in-memory content store's further
 * operations (activate, move, list, single delete), used as the bound user.
 */
package com.torneno.content;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.knowledge.Document;

public class ExtendedContentService extends ContentService {
    public ExtendedContentService(ServiceContext serviceContext) {
        super(serviceContext);
    }

    /** Makes the documents permanent (other content is permanent from its creation). */
    public void activateAndMakePermanent(Long[] ids) throws InvalidContentException {
        for (Long id : ids) {
            live(id);
        }
        for (Long id : ids) {
            if (getContent(id) instanceof Document) {
                ((Document) getContent(id)).setPermanent(true);
            }
        }
    }

    public void move(Long[] ids, Long folderId) throws InvalidContentException {
        folderOf(folderId);
        for (Long id : ids) {
            live(id);
        }
        for (Long id : ids) {
            getContent(id).setParent(folderId);
        }
    }

    /** The live items among the ids, of the kinds in the type mask (see ContentService). */
    public ResultList getContentList(Long[] ids, int typeMask) throws InvalidTypeMaskException {
        return list(ids, typeMask);
    }

    public int delete(Long id, Boolean unused) throws InvalidContentException, HasChildrenException, PrivilegeException {
        return delete(new Long[] {id}, unused);
    }
}
