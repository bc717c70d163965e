/*
 * Stand-in for the platform's service context factory.
 */
package com.torneno.services;

import com.torneno.ag.ExtendedUserService;

import java.util.Locale;

public final class ServiceContextFactory {
    private ServiceContextFactory() {
    }

    public static ServiceContext getAdministratorServiceContext() {
        return getServiceContext(ExtendedUserService.ADMIN_USERNAME);
    }

    public static ServiceContext getServiceContext(String username) {
        return new ServiceContext(username, Locale.US);
    }
}
