package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.Posicion;
import com.welmeria.app.model.ResponsePositions;
import com.welmelio.connection.manager.HttpConnection;

import java.util.ArrayList;

public class ConnectionPositions extends AbstractConnection{


    public ConnectionPositions(Context context, String raw, ConnectionListener aListener, String aHash, String accessToken){
        // The last argument is the accessToken string rather than a boolean, so this calls a
        // different base constructor; a hash "abc" gives "users/abc/positions".
        super(context, raw,String.format("users/%s/positions", aHash), aListener, accessToken);
        disableLoading = true;

    }

    /**
     * Set the bodyJson for the connection
     *
     * @param value
     *         The positions do you want send
     *
     * @return The return connection is for concatenate call method.
     */
    public ConnectionPositions setBody(ArrayList<Posicion> value){
        // The list is sent as a JSON body.
        this.setRawParams(value, HttpConnection.RawType.JSON);
        return this;
    }

    @Override
    public void request(){
        super.request(ResponsePositions.class);
    }

}
