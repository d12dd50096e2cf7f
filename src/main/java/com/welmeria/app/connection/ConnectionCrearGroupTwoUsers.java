/*
 * Authenticated POST to "groups/?schema=attenders" with a BodyCreateGroupTwoUsers as JSON, parsed
 * into ResponseCrearGroupTwoUsers. setBody returns this so it chains between construction and
 * request(), and no loading dialog is shown.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyCreateGroupTwoUsers;
import com.welmeria.app.model.ResponseCrearGroupTwoUsers;

public class ConnectionCrearGroupTwoUsers extends AbstractConnection {

    public ConnectionCrearGroupTwoUsers (Context context, String raw, ConnectionListener listener) {
        super(context, raw, "groups/?schema=attenders", listener, true);
        this.disableLoading = true;
    }

    public ConnectionCrearGroupTwoUsers setBody(BodyCreateGroupTwoUsers body){
        super.setRawParams(body, RawType.JSON);
        return this;
    }

    @Override
    public void request() {
        super.request(ResponseCrearGroupTwoUsers.class);
    }
}
