/*
 * Stand-in for the platform's parameterized properties of a remote design object: property name to
 * value groupings and a localized name, each null when absent.
 */
package com.torneno.rdo.client.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class RemoteIxParameterizedProperties implements Serializable {
    private final LinkedHashMap<String, String> remoteExportPropertyGroupings;
    private final String localizedName;

    public RemoteIxParameterizedProperties(LinkedHashMap<String, String> remoteExportPropertyGroupings, String localizedName) {
        this.remoteExportPropertyGroupings = remoteExportPropertyGroupings;
        this.localizedName = localizedName;
    }

    public LinkedHashMap<String, String> getRemoteExportPropertyGroupings() {
        return remoteExportPropertyGroupings;
    }

    public String getLocalizedName() {
        return localizedName;
    }
}
