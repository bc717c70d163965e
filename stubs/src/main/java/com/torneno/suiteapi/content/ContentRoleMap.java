/*
 * Stand-in for the platform's role map of a content item: its security flags and the uuids of the
 * users who may view or administer it.
 */
package com.torneno.suiteapi.content;

import java.util.HashSet;
import java.util.Set;

public class ContentRoleMap {
    private int security;
    private final Set<String> viewers = new HashSet<>();
    private final Set<String> administrators = new HashSet<>();

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    /** User uuids that may view; the set can be changed. */
    public Set<String> getViewers() {
        return viewers;
    }

    /** User uuids that may administer; the set can be changed. */
    public Set<String> getAdministrators() {
        return administrators;
    }
}
