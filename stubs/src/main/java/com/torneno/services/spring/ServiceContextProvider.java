/*
 * Stand-in for the platform's provider of the current user's service context.
 */
package com.torneno.services.spring;

import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;

public class ServiceContextProvider {
    public ServiceContext get() {
        return ServiceContextFactory.getServiceContext(SecurityContextProvider.current().getUsername());
    }
}
