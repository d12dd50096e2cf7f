/*
 * Authenticated GET of POIs filtered by the group with the given hash, such as "pois/?group=abc",
 * parsed into ResponsePoi.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponsePoi;

public class ConnectionGroupPois extends AbstractConnection {

    public ConnectionGroupPois (Context context, String raw, ConnectionListener listener, String hash) {
        super(context, raw, String.format("pois/?group=%s", hash), listener, true);
        super.setMethod(Method.GET);
    }

    @Override
    public void request() {
        super.request(ResponsePoi.class);
    }
}
