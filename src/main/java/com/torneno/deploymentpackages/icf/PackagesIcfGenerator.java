package com.torneno.deploymentpackages.icf;

import com.torneno.core.expr.AppianScriptContext;

import java.util.List;

/**
 * Builds ICF files: a template for objects, and one document merged from several ICF documents.
 */
public interface PackagesIcfGenerator {
    /**
     * Returns the bytes of a template file for the objects given by uuid.
     */
    byte[] generateIcfTemplate(List<String> objectUuids);

    /** Returns the id of the merged ICF document. */
    Long concatenateIcfs(Iterable<Long> icfIdsToConcatenate, String targetPackageName, AppianScriptContext appianScriptContext) throws Exception;
}
