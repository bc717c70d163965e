/*
 * Stand-in for the platform's list result of a content query.
 */
package com.torneno.suiteapi.common;

public class ResultList {
    private final Object[] results;

    public ResultList(Object[] results) {
        this.results = results;
    }

    /** The results, an array of the queried kind (e.g. Content[]). */
    public Object[] getResults() {
        return results;
    }

    public int getNumResults() {
        return results.length;
    }
}
