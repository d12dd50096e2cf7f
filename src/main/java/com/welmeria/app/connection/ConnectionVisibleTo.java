package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyVisibility;
import com.welmeria.app.model.ResponseVisibility;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionVisibleTo extends AbstractConnection{

    public ConnectionVisibleTo(Context context, String raw, ConnectionListener aListener, String aHash){
        // No method is set, so the base class default applies; a hash "abc" gives
        // "users/abc/visibleto".
        super(context, raw, String.format("users/%s/visibleto", aHash), aListener, true);
        setUseError(false);
    }

    /**
     * Set the bodyJson for the connection
     *
     * @param value
     *         The bodyVisibility do you want send
     *
     * @return The return connection is for concatenate call method.
     */
    public ConnectionVisibleTo setBody(BodyVisibility value){
        // The BodyVisibility object is sent as a JSON body.
        this.setRawParams(value, HttpConnection.RawType.JSON);
        return this;
    }

    @Override
    public void request(){
        // Parses the reply into ResponseVisibility.
        super.request(ResponseVisibility.class);
    }
}
