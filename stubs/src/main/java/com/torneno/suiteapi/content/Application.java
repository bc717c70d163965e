/*
 * Stand-in for the platform's application: a role map naming its viewers and administrators (user
 * uuids) and the uuids of its member objects.
 */
package com.torneno.suiteapi.content;

import com.torneno.type.AppianTypeLong;

import java.util.Arrays;
import java.util.List;

public class Application extends Content {
    private ContentRoleMap roleMap = new ContentRoleMap();
    private final List<String> objectUuids;

    public Application(String uuid, String name, String[] viewerUuids, String[] administratorUuids, String[] objectUuids) {
        setUuid(uuid);
        setName(name);
        roleMap.getViewers().addAll(Arrays.asList(viewerUuids));
        roleMap.getAdministrators().addAll(Arrays.asList(administratorUuids));
        this.objectUuids = Arrays.asList(objectUuids);
    }

    public ContentRoleMap getRoleMap() {
        return roleMap;
    }

    public void setRoleMap(ContentRoleMap roleMap) {
        this.roleMap = roleMap;
    }

    public List<String> getObjectUuids() {
        return objectUuids;
    }

    @Override
    public Long getObjectTypeId() {
        return AppianTypeLong.APPLICATION;
    }
}
