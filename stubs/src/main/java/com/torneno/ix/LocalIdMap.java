/*
 * Stand-in for the platform's set of selected design objects (type, id and uuid of each) that an
 * export takes.
 */
package com.torneno.ix;

import com.torneno.object.AppianObjectService.DesignObject;

import java.util.ArrayList;

public class LocalIdMap extends ArrayList<DesignObject> {
}
