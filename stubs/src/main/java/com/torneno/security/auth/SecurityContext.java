/*
 * Stand-in for the platform's security context: the user a thread runs as.
 */
package com.torneno.security.auth;

import com.torneno.ag.ExtendedUserService;
import com.torneno.type.refs.UserRef;

public class SecurityContext {
    private final UserRef userRef;

    public SecurityContext(UserRef userRef) {
        this.userRef = userRef;
    }

    public UserRef getUserRef() {
        return userRef;
    }

    public String getUserUuid() {
        return userRef.getUuid();
    }

    public String getUsername() {
        return userRef.getUsername();
    }

    public boolean isSysAdmin() {
        return ExtendedUserService.ADMIN_UUID.equals(userRef.getUuid());
    }
}
