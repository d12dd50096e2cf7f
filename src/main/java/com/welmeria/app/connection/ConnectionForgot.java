/*
 * POST to the FORGOT endpoint without an access-token header, sending a BodyLogin as JSON and
 * parsing the reply into ResponseLogin; setBody returns this so it chains before request().
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.ConnectionConstants;

public class ConnectionForgot extends AbstractConnection {

    public ConnectionForgot(Context context, String raw, ConnectionListener listener) {
        super(context, raw, ConnectionConstants.FORGOT, listener, false);
        this.disableLoading = true;
    }

    public ConnectionForgot setBody(BodyLogin body) {
        super.setRawParams(body, RawType.JSON);
        return this;
    }

    @Override
    public void request() {
        super.request(ResponseLogin.class);
    }
}
