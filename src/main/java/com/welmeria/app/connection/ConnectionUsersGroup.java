/*
 * Performs a GET on a group's attenders, chosen by the given hash, and maps the reply to
 * ResponseUsersGroup.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseUsersGroup;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionUsersGroup extends AbstractConnection{

    public ConnectionUsersGroup(Context context, String raw, ConnectionListener aListener, String aHash){
        // Page size and page number are fixed at n=1000 and p=1, so no later page is ever
        // requested.
        super(context, raw, String.format("groups/%s/attenders?n=1000&p=1", aHash), aListener, true);
        super.setMethod(HttpConnection.Method.GET);
    }

    @Override
    public void request(){
        super.request(ResponseUsersGroup.class);
    }
}
