/*
 * Authenticated GET of groups near a point with n=5; params give latitude then longitude, so
 * ["40.4", "-3.7"] gives "groups?lat=40.4&lng=-3.7&n=5".
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseGroups;

import java.util.ArrayList;

public class ConnectionGroupCercanos extends AbstractConnection {

    public ConnectionGroupCercanos (Context context, String raw, ConnectionListener listener, ArrayList<String> params) {
        super(context, raw, String.format("groups?lat=%s&lng=%s&n=5", params.toArray()), listener, true);
        super.setMethod(Method.GET);
    }

    @Override
    public void request() {
        super.request(ResponseGroups.class);
    }
}
