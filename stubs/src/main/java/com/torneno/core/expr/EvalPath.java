/*
 * Stand-in for the platform's evaluation path: the names of the calls that led to an evaluation.
 */
package com.torneno.core.expr;

public class EvalPath {
    private final String path;

    public EvalPath(String path) {
        this.path = path;
    }

    public EvalPath() {
        this("");
    }

    @Override
    public String toString() {
        return path;
    }
}
