/*
 * Performs a GET on the POIs filtered by groupAttender=me and mine=1, and maps the reply to
 * ResponsePoi.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponsePoi;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionPoi extends AbstractConnection{

    public ConnectionPoi(Context context, String raw, ConnectionListener aListener){
        // Both filters are fixed here, because the constructor takes no query parameters.
        super(context, raw,"pois/?groupAttender=me&mine=1", aListener, true );
        setMethod(HttpConnection.Method.GET);
        disableLoading = true;
        setUseError(false);
    }

     @Override
     public void request(){
         super.request(ResponsePoi.class);

     }

}
