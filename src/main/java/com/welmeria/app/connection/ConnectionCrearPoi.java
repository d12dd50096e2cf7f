/*
 * Sends a BodyPoi as JSON and parses the reply into ResponseCrearPoi. Without a hash it POSTs to
 * "pois/"; with one it sends a PUT to "pois/" followed directly by the hash, such as "pois/p1".
 * Both leave the error dialog off and show no loading dialog.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyPoi;
import com.welmeria.app.model.ResponseCrearPoi;

public class ConnectionCrearPoi extends AbstractConnection {

    public ConnectionCrearPoi (Context context, String raw, ConnectionListener listener) {
        super(context, raw, "pois/", listener, true);
        setUseError(false);
    }

    public ConnectionCrearPoi (Context context, String raw, ConnectionListener listener, String hash) {
        super(context, raw, "pois/" + hash, listener, true);
        super.setMethod(Method.PUT);
        this.disableLoading = true;
    }

    public ConnectionCrearPoi setBody(BodyPoi body){
        super.setRawParams(body, RawType.JSON);
        return this;
    }

    @Override
    public void request() {
        super.request(ResponseCrearPoi.class);
    }
}
