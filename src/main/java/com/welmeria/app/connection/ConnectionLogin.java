package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.BodyLoginFb;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.ConnectionConstants;
import com.welmelio.connection.manager.HttpConnection;

/**
 * Builds the login request; its response is parsed as ResponseLogin, the same type the register
 * and logout requests use.
 */
public class ConnectionLogin extends AbstractConnection{

    public ConnectionLogin(Context context, String raw, ConnectionListener aListener){
        // This passes false as the last constructor argument, where most connections in this
        // package pass true.
        super(context, raw, ConnectionConstants.LOGIN, aListener, false);
        disableLoading = true;
    }

    /**
     * Set the bodyJson for the connection
     *
     * @param value
     *         The bodyLogin do you want send
     *
     * @return The return connection is for concatenate call method.
     */
    public ConnectionLogin setBody(BodyLogin value){
        // The body is sent as raw JSON built from the BodyLogin object.
        this.setRawParams(value, HttpConnection.RawType.JSON);
        return this;
    }
    /**
     * Set the bodyJson for the connection
     *
     * @param value
     *         The bodyLoginFb do you want send
     *
     * @return The return connection is for concatenate call method.
     */
    public ConnectionLogin setBody(BodyLoginFb value){
        // Same JSON body handling as the BodyLogin overload.
        this.setRawParams(value, HttpConnection.RawType.JSON);
        return this;
    }

    @Override
    public void request(){
        super.request(ResponseLogin.class);
    }
}
