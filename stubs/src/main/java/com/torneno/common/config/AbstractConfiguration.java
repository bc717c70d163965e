/*
 * Stand-in for the platform's settings: each key is read from the System properties, then from the
 * class-path file platform.properties, else the caller's default. Subclasses read keys under a prefix.
 */
package com.torneno.common.config;

import com.atlassian.core.util.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public abstract class AbstractConfiguration {
    private static final Properties FILE = new Properties();

    static {
        try (InputStream in = AbstractConfiguration.class.getClassLoader().getResourceAsStream("platform.properties")) {
            if (in != null) {
                FILE.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final String prefix;

    /** Settings are read on every call, so changes always apply (reloadable). */
    protected AbstractConfiguration(String prefix, boolean reloadable) {
        this.prefix = prefix + ".";
    }

    /** The setting with this full key, or null. */
    public static String getSetting(String key) {
        return System.getProperty(key, FILE.getProperty(key));
    }

    /** The value under the prefix, or the default when missing or not positive. */
    protected int getPositiveInt(String key, int defaultValue) {
        String value = getSetting(prefix + key);
        int result = value == null ? defaultValue : Integer.parseInt(value.trim());
        return result > 0 ? result : defaultValue;
    }

    /** The value under the prefix, in the unit; the default is given in milliseconds. */
    protected double getDuration(String key, DateUtils.Duration unit, long defaultMs) {
        String value = getSetting(prefix + key);
        return value == null ? (double) defaultMs / unit.getMilliseconds() : Double.parseDouble(value.trim());
    }
}
