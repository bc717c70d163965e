/*
 * Stand-in for the platform's remote API client supplier: the API of the remote server of a type.
 */
package com.torneno.object.remote;

import com.torneno.rdo.client.api.IxApi;
import com.torneno.rdo.client.invoker.ApiClient;

public class ApiClientSupplier<C, D extends RemoteDesignObjectDefinition> {
    /** Only the export API (IxApi) is served. */
    public <A> A getApiOrThrow(Class<A> apiClass, D definition) {
        return apiClass.cast(new IxApi(new ApiClient(definition)));
    }
}
