package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyVisibilityGroup;
import com.welmeria.app.model.ResponseGroups;
import com.welmelio.connection.manager.HttpConnection;

import java.util.ArrayList;

public class ConnectionVisibilityAndMap extends AbstractConnection{

    public ConnectionVisibilityAndMap(Context context, String raw, ConnectionListener aListener, ArrayList<Object> params){
        // The array's elements become the format arguments in order, so ["g1", "u2"] gives
        // "groups/g1/attenders/u2"; fewer than two elements throws MissingFormatArgumentException,
        // and extra elements are ignored.
        super(context, raw, String.format("groups/%s/attenders/%s", params.toArray()), aListener, true);
        setMethod(HttpConnection.Method.PUT);
        disableLoading = true;
    }

    /**
     * Set the bodyJson for the connection
     *
     * @param value
     *         The bodyVisibilityGroup do you want send
     *
     * @return The return connection is for concatenate call method.
     */
    public ConnectionVisibilityAndMap setBody(BodyVisibilityGroup value){
        // The BodyVisibilityGroup object is sent as a JSON body.
        this.setRawParams(value, HttpConnection.RawType.JSON);
        return this;
    }

    @Override
    public void request(){
        super.request(ResponseGroups.class);
    }

}
