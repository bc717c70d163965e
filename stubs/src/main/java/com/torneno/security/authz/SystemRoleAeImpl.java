/*
 * Stand-in for the platform's system roles, each backed by a group.
 */
package com.torneno.security.authz;

public enum SystemRoleAeImpl {
    DESIGNER(1L);

    private final long groupId;

    SystemRoleAeImpl(long groupId) {
        this.groupId = groupId;
    }

    public long getGroupId() {
        return groupId;
    }
}
