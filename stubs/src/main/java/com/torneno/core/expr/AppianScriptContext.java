/*
 * Stand-in for the platform's script context: the service context and locale an evaluation runs with.
 */
package com.torneno.core.expr;

import com.torneno.services.ServiceContext;

import java.util.Locale;

public class AppianScriptContext {
    private ServiceContext serviceContext;
    private final Locale locale;

    AppianScriptContext(ServiceContext serviceContext, Locale locale) {
        this.serviceContext = serviceContext;
        this.locale = locale;
    }

    public ServiceContext getServiceContext() {
        return serviceContext;
    }

    public void setServiceContext(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    /** The evaluation session that casts run in; here the context itself. */
    public AppianScriptContext getSession() {
        return this;
    }

    public Locale getLocale() {
        return locale != null ? locale : serviceContext != null ? serviceContext.getLocale() : Locale.US;
    }
}
