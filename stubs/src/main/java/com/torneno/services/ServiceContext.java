/*
 * Stand-in for the platform's service context: the user that service calls run as, and a locale.
 */
package com.torneno.services;

import com.torneno.ag.ExtendedUserService;

import java.util.Locale;

public class ServiceContext {
    private final String username;
    private final Locale locale;

    public ServiceContext(String username, Locale locale) {
        this.username = username;
        this.locale = locale;
    }

    public String getUsername() {
        return username;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean isAdministrator() {
        return ExtendedUserService.ADMIN_USERNAME.equals(username);
    }
}
