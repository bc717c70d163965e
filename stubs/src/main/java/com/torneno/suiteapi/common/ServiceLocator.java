/*
 * Stand-in for the platform's service locator: services bound to a given service context.
 */
package com.torneno.suiteapi.common;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.ContentService;

public final class ServiceLocator {
    private ServiceLocator() {
    }

    public static ContentService getContentService(ServiceContext serviceContext) {
        return new ContentService(serviceContext);
    }
}
