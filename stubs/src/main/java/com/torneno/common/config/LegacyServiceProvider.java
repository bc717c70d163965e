/*
 * Stand-in for the platform's provider of content services bound to the current user.
 */
package com.torneno.common.config;

import com.torneno.content.ExtendedContentService;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.content.ContentService;

public class LegacyServiceProvider {
    public ContentService getContentService() {
        return getExtendedContentService();
    }

    public ExtendedContentService getExtendedContentService() {
        return new ExtendedContentService(ServiceContextFactory.getServiceContext(SecurityContextProvider.current().getUsername()));
    }
}
