/*
 * Stand-in for the platform's provider of the current user, kept per thread. The host sets it
 * before it calls the module; a thread with no user runs as the administrator.
 */
package com.torneno.security.auth;

import com.torneno.ag.ExtendedUserService;
import com.torneno.type.refs.UserRef;

public class SecurityContextProvider {
    private static final ThreadLocal<SecurityContext> CURRENT = new ThreadLocal<>();

    public SecurityContext get() {
        return current();
    }

    public static SecurityContext current() {
        SecurityContext context = CURRENT.get();
        return context != null ? context : new SecurityContext(ExtendedUserService.getUserByUuid(ExtendedUserService.ADMIN_UUID));
    }

    /** Sets the current thread's user by username; returns the previous context. */
    public static SecurityContext setCurrentUser(String username) {
        UserRef user = ExtendedUserService.getUserByUsername(username);
        if (user == null) {
            throw new IllegalArgumentException("Unknown user " + username);
        }
        return set(new SecurityContext(user));
    }

    static SecurityContext set(SecurityContext context) {
        SecurityContext previous = CURRENT.get();
        CURRENT.set(context);
        return previous;
    }
}
