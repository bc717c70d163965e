/*
 * Inverts object-to-plugin data into a plugin-to-objects map. Each input dictionary is an object
 * whose "children" list names plugin keys by "uuid". The output maps each plugin key to a list of
 * maps, each holding the referring object's uuid and type.
 */
package com.torneno.deploymentpackages.functions.plugins;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Converts eIA data into a map of plugin keys to Ia Ref Object information.
 * Each list contains all of the Ia Ref Objects associated with a given plugin key.
 */
public class PluginKeyToReferenceObjectFunction extends Function {

    private static final long serialVersionUID = 1L;
    private static final String[] KEYWORDS = {"iaData"};
    public static final Id FN_ID = new Id(Domain.SYS, "dpkg_plugins_pluginKeyToReferenceObject");

    public PluginKeyToReferenceObjectFunction() {
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) {
        check(value, KEYWORDS.length, KEYWORDS.length);

        // The single argument must hold a Dictionary array. Each entry needs "uuid", "id" and
        // "children", and "children" must itself be a Dictionary array.
        final Dictionary[] iaData = (Dictionary[]) value[0].getValue();

        final HashMap<String, List<ObjectInfo>> pluginKeyToObj = new HashMap<>();

        for(int i = 0; i < iaData.length; i++) {
            final String objectUuid = (String) iaData[i].get("uuid").getValue();
            // Records the type of the id value, not the id itself, so the output can say what kind
            // of object refers to the plugin.
            final Type objectType = iaData[i].get("id").getType();
            final Dictionary[] pluginDict = (Dictionary[]) iaData[i].get("children").getValue();

            // Example: object A with children k1 and k2, and object B with child k1, give k1 → [A,
            // B] and k2 → [A]. An object with no children adds nothing.
            for(int j = 0; j < pluginDict.length; j++) {
                final String pluginKey = (String)pluginDict[j].get("uuid").getValue();
                final ObjectInfo object = new ObjectInfo(objectUuid, objectType);
                // The list is created on first sight of a key and appended to after that. Order
                // follows the input, and an object listing the same key twice appears twice.
                pluginKeyToObj.computeIfAbsent(pluginKey, v -> new ArrayList<>()).add(object);
            }
        }

        // Each ObjectInfo list is converted into a list-of-maps Value so the whole result can be
        // returned as one map Value.
        final HashMap<String, Value> pluginKeyToObjValue = new HashMap<>();
        pluginKeyToObj.forEach((key, objectInfos) -> pluginKeyToObjValue.put(key, objectInfoListToValue(objectInfos)));

        return Type.MAP.valueOf(ImmutableDictionary.of(pluginKeyToObjValue));
    }

    /**
     * Each ObjectInfo becomes a map with a "uuid" string and a "type" type value, in list order.
     */
    private Value objectInfoListToValue(List<ObjectInfo> objectInfoList) {
        return Type.LIST_OF_MAP.valueOf(objectInfoList.stream().map(objectInfo -> ImmutableDictionary.of(
            "uuid", Type.STRING.valueOf(objectInfo.uuid),
            "type", Type.TYPE.valueOf(objectInfo.type)
        )).toArray(ImmutableDictionary[]::new));
    }

    /**
     * class to store type and uuid information for IA ref objects
     */
    private static final class ObjectInfo {
        /**
         * Holds the type of the referring object's id, copied from its "id" entry.
         */
        private final Type type;
        private final String uuid;

        private ObjectInfo(String uuid, Type type) {
            this.type = type;
            this.uuid = uuid;
        }
    }

}
