/*
 * Stand-in for the platform's text bundle lookup: bundle "a.b.C" is the properties file a/b/C.properties
 * on the class path, for the locale or its fallbacks.
 */
package com.torneno.core.expr.fn.text;

import java.util.Locale;
import java.util.ResourceBundle;

public final class ResourceFromBundleAppianInternal {
    private ResourceFromBundleAppianInternal() {
    }

    public static String getInternationalizedValue(String bundle, String key, Locale locale) {
        return ResourceBundle.getBundle(bundle, locale).getString(key);
    }
}
