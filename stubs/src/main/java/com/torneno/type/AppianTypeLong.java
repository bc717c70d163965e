/*
 * Stand-in for the platform's type id constants; they match the ids of the types in Type.
 */
package com.torneno.type;

import com.torneno.core.expr.portable.Type;

public final class AppianTypeLong {
    public static final Long INTEGER = Type.INTEGER.getTypeId();
    public static final Long STRING = Type.STRING.getTypeId();
    public static final Long BOOLEAN = Type.BOOLEAN.getTypeId();
    public static final Long CONTENT_CONSTANT = Type.CONTENT_CONSTANT.getTypeId();
    public static final Long CONNECTED_SYSTEM = Type.CONNECTED_SYSTEM.getTypeId();
    public static final Long OUTBOUND_INTEGRATION = Type.OUTBOUND_INTEGRATION.getTypeId();
    public static final Long APPLICATION = Type.APPLICATION.getTypeId();
    public static final Long DATATYPE = Type.DATATYPE.getTypeId();
    public static final Long PROCESS_MODEL = Type.PROCESS_MODEL.getTypeId();
    public static final Long USER = Type.USER.getTypeId();
    public static final Long GROUP = Type.GROUP.getTypeId();
    public static final Long FOLDER = Type.FOLDER.getTypeId();
    public static final Long DOCUMENT = Type.DOCUMENT.getTypeId();
    public static final Long RULE = Type.RULE.getTypeId();
    public static final Long INTERFACE = Type.INTERFACE.getTypeId();
    public static final Long RECORD_TYPE = Type.RECORD_TYPE.getTypeId();
    public static final Long SITE = Type.SITE.getTypeId();

    private AppianTypeLong() {
    }
}
