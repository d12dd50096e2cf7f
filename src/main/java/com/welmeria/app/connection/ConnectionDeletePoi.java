/*
 * Authenticated DELETE of "pois/" plus the given hash; errors go straight to the listener, and the
 * reply is parsed as ResponseReenvio.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseReenvio;

public class ConnectionDeletePoi extends AbstractConnection {

    public ConnectionDeletePoi (Context context, String raw, ConnectionListener listener, String hashPoi) {
        super(context, raw, "pois/" + hashPoi, listener, true);
        super.setMethod(Method.DELETE);
        this.setUseError(false);
    }

    @Override
    public void request() {
        super.request(ResponseReenvio.class);
    }
}
