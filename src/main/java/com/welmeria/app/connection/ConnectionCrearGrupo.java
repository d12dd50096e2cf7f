/*
 * Sends a BodyCreateGroup as JSON and parses the reply into ResponseCrearGrupo. The three-argument
 * constructor POSTs to "groups/"; passing an id instead sends a PUT to that group's path, so id
 * "g1" gives "groups/g1".
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyCreateGroup;
import com.welmeria.app.model.ResponseCrearGrupo;

public class ConnectionCrearGrupo extends AbstractConnection {

    public ConnectionCrearGrupo (Context context, String raw, ConnectionListener listener) {
        super(context, raw, "groups/", listener, true);
    }

    public ConnectionCrearGrupo (Context context, String raw, ConnectionListener listener, String id) {
        super(context, raw, String.format("groups/%s", id), listener, true);
        super.setMethod(Method.PUT);
    }

    public ConnectionCrearGrupo setBody(BodyCreateGroup body){
        super.setRawParams(body, RawType.JSON);
        return this;
    }

    @Override
    public void request() {
        super.request(ResponseCrearGrupo.class);
    }
}
