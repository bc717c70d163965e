/*
 * Stand-in for the platform's script context builder.
 */
package com.torneno.core.expr;

import com.torneno.services.ServiceContext;

import java.util.Locale;

public final class AppianScriptContextBuilder {
    private ServiceContext serviceContext;
    private Locale locale;

    private AppianScriptContextBuilder() {
    }

    public static AppianScriptContextBuilder init() {
        return new AppianScriptContextBuilder();
    }

    public AppianScriptContextBuilder serviceContext(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
        return this;
    }

    public AppianScriptContextBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public AppianScriptContext build() {
        return new AppianScriptContext(serviceContext, locale);
    }
}
