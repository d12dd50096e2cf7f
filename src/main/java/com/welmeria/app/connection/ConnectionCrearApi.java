/*
 * POST to the CREAR_API endpoint without an access-token header, sending a BodyCrearApi as JSON
 * and parsing the reply into ResponseCrearApi; setBody returns this so it chains before request().
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyCrearApi;
import com.welmeria.app.model.ResponseCrearApi;
import com.welmeria.app.util.ConnectionConstants;

public class ConnectionCrearApi extends AbstractConnection {

    public ConnectionCrearApi(Context context, String raw, ConnectionListener listener) {
        super(context, raw, ConnectionConstants.CREAR_API, listener, false);
        this.disableLoading = true;
    }

    public ConnectionCrearApi setBody(BodyCrearApi body){
        super.setRawParams(body, RawType.JSON);
        return this;
    }

    @Override
    public void request() {
        super.request(ResponseCrearApi.class);
    }
}
