/*
 * Stand-in for the platform's zipped answer of a remote design object server.
 */
package com.torneno.codegen.http.client;

import java.io.Closeable;

public interface RdoZipContent extends Closeable {
}
