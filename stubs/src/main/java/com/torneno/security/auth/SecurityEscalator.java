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

    /** For blocks that return nothing. */
    public void runAsAdminWithException(Task task) throws Exception {
        runAsAdminWithException(() -> {
            task.run();
            return null;
        });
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

    /** For blocks that return nothing and throw no checked exception. */
    public void runAsAdmin(Runnable runnable) {
        runAsAdmin(() -> {
            runnable.run();
            return null;
        });
    }

    /** A block run as the administrator that returns nothing. */
    @FunctionalInterface
    public interface Task {
        void run() throws Exception;
    }
}
