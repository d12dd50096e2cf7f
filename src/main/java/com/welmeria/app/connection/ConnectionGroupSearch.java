/*
 * Authenticated GET that searches groups by the given text in the s parameter with n=1000 and p=1;
 * the text goes in without URL encoding.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseGroups;

public class ConnectionGroupSearch extends AbstractConnection {

    public ConnectionGroupSearch (Context context, String raw, ConnectionListener listener, String hash) {
        super(context, raw, String.format("groups?s=%s&n=1000&p=1", hash), listener, true);
        super.setMethod(Method.GET);
    }

    @Override
    public void request() {
        super.request(ResponseGroups.class);
    }
}
