/*
 * Stand-in for the platform's reference to a process, by its id.
 */
package com.torneno.type.refs;

public class ProcessRef {
    private final Long id;

    public ProcessRef(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
