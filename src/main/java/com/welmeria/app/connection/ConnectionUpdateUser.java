package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyActualizar;
import com.welmeria.app.model.User;
import com.welmeria.app.util.ConnectionConstants;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionUpdateUser extends AbstractConnection{

    public ConnectionUpdateUser(Context context, String raw, ConnectionListener aListener, String hash){
        // Plain concatenation adds no separator, so UPDATE must already end with whatever the path
        // needs before the hash; a null hash appends "null".
        super(context, raw, ConnectionConstants.UPDATE + hash, aListener, true);
        super.setMethod(HttpConnection.Method.PUT);
        setUseError(false);
    }

    /**
     * Set the bodyJson for the connection
     *
     * @param value
     *         The bodyActualizar do you want send
     *
     * @return The return connection is for concatenate call method.
     */
    public ConnectionUpdateUser setBody(BodyActualizar value){
        // The BodyActualizar object is sent as a JSON body.
        this.setRawParams(value, HttpConnection.RawType.JSON);
        return this;
    }

    @Override
    public void request(){
        // The reply is parsed straight into a User.
        super.request(User.class);
    }
}
