/*
 * Stand-in for the platform's content constants: the knowledge root folder id, the uniqueness
 * setting and the version numbers that the content store answers to.
 */
package com.torneno.suiteapi.content;

public final class ContentConstants {
    public static final Long KNOWLEDGE_ROOT = 1L;
    public static final int UNIQUE_NONE = Content.UNIQUE_NONE;
    public static final int VERSION_ORIGINAL = 0;
    public static final int VERSION_CURRENT = -1;

    private ContentConstants() {
    }
}
