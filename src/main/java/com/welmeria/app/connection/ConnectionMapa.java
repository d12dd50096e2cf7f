/*
 * Performs a GET on the fixed users query with schema lastposition and visibility me, and maps the
 * reply to ResponseMapa.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseMapa;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionMapa extends AbstractConnection{

    public ConnectionMapa(Context context, String raw, ConnectionListener aListener){
        super(context, raw, "users/?schema=lastposition&visibility=me",  aListener, true);
        setMethod(HttpConnection.Method.GET);
        // Both flags are set after super(), so they override the base constructor's values.
        disableLoading = true;
        setUseError(false);

    }

    @Override
    public void request(){
        super.request(ResponseMapa.class);
    }

}
