/*
 * Stand-in for the platform's reference to a document, by its content id.
 */
package com.torneno.type.refs;

public class DocumentRefImpl {
    private final Long id;

    public DocumentRefImpl(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
