/*
 * Performs a GET on the groups the caller attends, asking for the iamvisible and permissions
 * schemas, and maps the reply to ResponseMenu.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseMenu;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionMenuLat extends AbstractConnection{

    public ConnectionMenuLat(Context context, String raw, ConnectionListener aListener){
        super(context, raw,"groups?attender=me&schema=iamvisible,permissions", aListener, true);
        setMethod(HttpConnection.Method.GET);
        // Unlike ConnectionMapa, disableLoading is left at its base value here.
        setUseError(false);
    }

     @Override
     public void request(){
         super.request(ResponseMenu.class);
     }

}
