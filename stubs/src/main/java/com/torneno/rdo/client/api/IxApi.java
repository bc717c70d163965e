/*
 * Stand-in for the platform's remote export API: exports an object of the client's remote server as
 * a zip holding the serialized object.
 */
package com.torneno.rdo.client.api;

import com.torneno.codegen.http.client.AutoCloseableResponse;
import com.torneno.codegen.http.client.ExportResponse;
import com.torneno.codegen.http.client.RdoZipContent;
import com.torneno.rdo.client.invoker.ApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IxApi {
    private final ApiClient apiClient;

    public IxApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public AutoCloseableResponse<RdoZipContent> designObjectsIXObjectExportSupportV2UuidGetInStreamingMode(UUID uuid) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("object"));
            ObjectOutputStream out = new ObjectOutputStream(zip);
            out.writeObject(apiClient.get(uuid.toString()));
            out.flush();
        }
        return new AutoCloseableResponse<>(200, new ExportResponse(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /** The older endpoint; the in-memory server answers it the same way. */
    public AutoCloseableResponse<RdoZipContent> designObjectsIXObjectExportSupportV1UuidGetInStreamingMode(UUID uuid) throws IOException {
        return designObjectsIXObjectExportSupportV2UuidGetInStreamingMode(uuid);
    }
}
