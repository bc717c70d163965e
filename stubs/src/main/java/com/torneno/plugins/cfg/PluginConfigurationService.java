/*
 * Stand-in for the platform's plug-in configuration: the plug-ins deployed on the host, kept in
 * memory for the whole host.
 */
package com.torneno.plugins.cfg;

import com.torneno.type.cdt.PluginInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class PluginConfigurationService {
    private static final Map<String, PluginInfo> DEPLOYED = new ConcurrentHashMap<>();

    /** Deploys (or redeploys) a plug-in. */
    public static void deployPlugin(String key, String name) {
        DEPLOYED.put(key, new PluginInfo(key, name));
    }

    /** The infos of the deployed plug-ins among the keys. */
    public List<PluginInfo> getMatchingPluginsInfo(Set<String> keys) {
        return keys.stream().map(DEPLOYED::get).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
