/*
 * Authenticated POST of a BodyCreateMessage as JSON to the messages path of the group named by
 * hash, such as "groups/abc/messages", with the reply parsed into ResponseCrearMessage.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyCreateMessage;
import com.welmeria.app.model.ResponseCrearMessage;

public class ConnectionCrearMessage extends AbstractConnection {

    public ConnectionCrearMessage (Context context, String raw, ConnectionListener listener, String hash) {
        super(context, raw, String.format("groups/%s/messages", hash), listener, true);
    }

    public ConnectionCrearMessage setBody(BodyCreateMessage body){
        super.setRawParams(body, RawType.JSON);
        return this;
    }

    @Override
    public void request() {
        super.request(ResponseCrearMessage.class);
    }
}
