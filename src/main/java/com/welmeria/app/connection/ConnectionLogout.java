/*
 * Issues a DELETE to the endpoint constant that login also uses, and maps the reply to a
 * ResponseLogin.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.ConnectionConstants;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionLogout extends AbstractConnection{

    public ConnectionLogout(Context context, String raw, ConnectionListener aListener){
        super(context, raw, ConnectionConstants.LOGIN, aListener, true);
        // This runs after super(), so it overrides whatever method the base constructor chose.
        setMethod(HttpConnection.Method.DELETE);
    }

    @Override
    public void request(){
        super.request(ResponseLogin.class);
    }
}
