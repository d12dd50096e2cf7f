package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.BodyLoginFb;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.ConnectionConstants;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionRegister extends AbstractConnection{
    public ConnectionRegister(Context context, String raw, ConnectionListener aListener){
        // As with login, the last constructor argument is false.
        super(context, raw, ConnectionConstants.REGISTER, aListener, false);
        disableLoading = true;
        // Error handling is turned off here, unlike ConnectionLogin, which leaves it unchanged.
        setUseError(false);
    }

    /**
     * Set the bodyJson for the connection
     *
     * @param value
     *         The bodyLogin do you want send
     *
     * @return The return connection is for concatenate call method.
     */
    public ConnectionRegister setBody(BodyLogin value){
        // Same JSON body handling as ConnectionLogin.setBody(BodyLogin).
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
    public ConnectionRegister setBody(BodyLoginFb value){
        // Same JSON body handling as ConnectionLogin.setBody(BodyLoginFb).
        this.setRawParams(value, HttpConnection.RawType.JSON);
        return this;
    }

    @Override
    public void request(){
        // Registration replies are parsed as ResponseLogin, the login reply type.
        super.request(ResponseLogin.class);
    }
}
