/*
 * Authenticated DELETE of "groups/" plus the given hash; errors go straight to the listener with
 * no retry dialog, and the reply is parsed as ResponseUsersGroup.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseUsersGroup;

public class ConnectionDeleteGroup extends AbstractConnection {

    public ConnectionDeleteGroup (Context context, String raw, ConnectionListener listener, String hash) {
        super(context, raw, "groups/" + hash, listener, true);
        super.setMethod(Method.DELETE);
        setUseError(false);
    }

    @Override
    public void request() {
        super.request(ResponseUsersGroup.class);
    }
}
