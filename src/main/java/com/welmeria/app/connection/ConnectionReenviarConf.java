/*
 * Sends a PUT to the resend-confirmation-email path for one address, and maps the reply to
 * ResponseReenvio.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseReenvio;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionReenviarConf extends AbstractConnection{

    public ConnectionReenviarConf(Context context, String raw, ConnectionListener aListener, String aEmail){
        super(context, raw, String.format("account/resendConfirmationEmail/%s", aEmail), aListener, true);
        setMethod(HttpConnection.Method.PUT);
        disableLoading = true;
    }

    @Override
    public void request(){
        super.request(ResponseReenvio.class);
    }
}
