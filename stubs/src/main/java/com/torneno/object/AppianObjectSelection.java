/*
 * Stand-in for the platform's design object selection: the selected objects.
 */
package com.torneno.object;

import com.torneno.ix.LocalIdMap;

public class AppianObjectSelection {
    private final LocalIdMap localIdMap;

    public AppianObjectSelection(LocalIdMap localIdMap) {
        this.localIdMap = localIdMap;
    }

    public LocalIdMap getLocalIdMap() {
        return localIdMap;
    }
}
