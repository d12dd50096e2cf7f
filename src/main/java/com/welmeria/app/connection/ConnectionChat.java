/*
 * Unauthenticated-free GET of a group's messages, parsed into ResponseChat; the first element of
 * params fills the path, so ["abc"] gives "groups/abc/messages".
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseChat;

import java.util.ArrayList;

public class ConnectionChat extends AbstractConnection {

    public ConnectionChat (Context context, String raw, ConnectionListener listener, ArrayList<Object> params) {
        super(context, raw, String.format("groups/%s/messages", params.toArray()), listener, true);
        super.setMethod(Method.GET);
        this.disableLoading = true;
    }

    @Override
    public void request() {
        super.request(ResponseChat.class);
    }
}
