/*
 * Stand-in for the platform's description of a deployed plug-in: its key and name.
 */
package com.torneno.type.cdt;

public class PluginInfo {
    private final String key;
    private final String pluginName;

    public PluginInfo(String key, String pluginName) {
        this.key = key;
        this.pluginName = pluginName;
    }

    public String getKey() {
        return key;
    }

    public String getPluginName() {
        return pluginName;
    }
}
