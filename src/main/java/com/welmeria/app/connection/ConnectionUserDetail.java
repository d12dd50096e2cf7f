/*
 * Performs a GET on one user's profile path, built from the given hash, and maps the reply to
 * User.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.User;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionUserDetail extends AbstractConnection{

    public ConnectionUserDetail(Context context, String raw, ConnectionListener aListener, String aHash){
        // A hash "abc" gives "users/abc/profile".
        super(context, raw, String.format("users/%s/profile", aHash), aListener, true);
        super.setMethod(HttpConnection.Method.GET);
    }

    @Override
    public void request(){
        super.request(User.class);
    }
}
