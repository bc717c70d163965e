/*
 * Stand-in for the platform's remote design object zipper: reads the object back from an export zip.
 */
package com.torneno.object.remote.ix;

import com.torneno.codegen.http.client.AutoCloseableResponse;
import com.torneno.object.remote.ia.RdoWithAttachments;
import com.torneno.rdo.client.model.RemoteIxDesignObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.zip.ZipInputStream;

public class RemoteDesignObjectZipper {
    public RdoWithAttachments prepareForExport(AutoCloseableResponse<InputStream> response) throws IOException, ClassNotFoundException {
        ZipInputStream zip = new ZipInputStream(response.getData());
        if (zip.getNextEntry() == null) {
            throw new IOException("Empty export");
        }
        return new RdoWithAttachments((RemoteIxDesignObject) new ObjectInputStream(zip).readObject(), response);
    }
}
