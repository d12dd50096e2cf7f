/*
 * Authenticated DELETE of one attender from a group. The params fill the path in order, so ["g1",
 * "u2"] gives "groups/g1/attenders/u2", and fewer than two elements make String.format throw.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseUsersGroup;

import java.util.ArrayList;

public class ConnectionDeleteUsersGroup extends AbstractConnection {

    public ConnectionDeleteUsersGroup (Context context, String raw, ConnectionListener listener, ArrayList<Object> params) {
        super(context, raw, String.format("groups/%s/attenders/%s", params.toArray()), listener, true);
        super.setMethod(Method.DELETE);
        this.disableLoading = true;
    }

    @Override
    public void request() {
        super.request(ResponseUsersGroup.class);
    }
}
