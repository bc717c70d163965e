/*
 * Stand-in for the platform's identified object: anything with a numeric id.
 */
package com.torneno.suiteapi.common;

public interface Identity {
    Long getId();
}
