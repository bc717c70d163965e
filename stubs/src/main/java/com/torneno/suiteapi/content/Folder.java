/*
 * Stand-in for the platform's folder: content that holds other content (their parent is its id).
 */
package com.torneno.suiteapi.content;

import com.torneno.type.AppianTypeLong;

public abstract class Folder extends Content {
    @Override
    public Long getObjectTypeId() {
        return AppianTypeLong.FOLDER;
    }
}
