/*
 * Stand-in for the platform's result of a content copy: the source and the new copy; a document
 * copy gets the source's content only through copyContents.
 */
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.knowledge.Document;

public class CopyReference {
    private final Content source;
    private final Content target;

    CopyReference(Content source, Content target) {
        this.source = source;
        this.target = target;
    }

    public Long getSource() {
        return source.getId();
    }

    public Long getTarget() {
        return target.getId();
    }

    public void copyContents() {
        if (source instanceof Document) {
            ((Document) target).copyContentsFrom((Document) source);
        }
    }
}
