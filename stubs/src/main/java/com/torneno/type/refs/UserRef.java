/*
 * Stand-in for the platform's reference to a user.
 */
package com.torneno.type.refs;

import java.util.Objects;

/**
 * Pairs uuid with username; equality and hashing compare uuid only.
 */
public class UserRef {
    private final String uuid;
    private final String username;

    public UserRef(String uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserRef && Objects.equals(uuid, ((UserRef) o).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuid);
    }
}
