/*
 * Stand-in for the platform's unpacked remote design object export; closing it closes the export stream.
 */
package com.torneno.object.remote.ia;

import com.torneno.rdo.client.model.RemoteIxDesignObject;

public class RdoWithAttachments implements AutoCloseable {
    private final RemoteIxDesignObject remoteIxDesignObject;
    private final AutoCloseable source;

    public RdoWithAttachments(RemoteIxDesignObject remoteIxDesignObject, AutoCloseable source) {
        this.remoteIxDesignObject = remoteIxDesignObject;
        this.source = source;
    }

    public RemoteIxDesignObject getRemoteIxDesignObject() {
        return remoteIxDesignObject;
    }

    @Override
    public void close() throws Exception {
        source.close();
    }
}
