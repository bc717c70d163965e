/*
 * Stand-in for the platform's escalator: runs code as the system administrator, then restores the
 * caller's user.
 */
package com.torneno.security.auth;

import com.torneno.ag.ExtendedUserService;

import java.util.concurrent.Callable;

public class SecurityEscalator {
    public <T> T runAsAdminWithException(Callable<T> callable) throws Exception {
        SecurityContext previous = SecurityContextProvider.set(
                new SecurityContext(ExtendedUserService.getUserByUuid(ExtendedUserService.ADMIN_UUID)));
        try {
            return callable.call();
        } finally {
            SecurityContextProvider.set(previous);
        }
    }

    public <T> T runAsAdmin(Callable<T> callable) {
        try {
            return runAsAdminWithException(callable);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
