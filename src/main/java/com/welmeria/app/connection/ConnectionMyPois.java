package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponsePoi;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionMyPois extends AbstractConnection{

    /**
     * Connection to getMyPois
     *
     * @param context
     *         The context of the call
     * @param raw
     *         The payload of the connection
     * @param aListener
     *         The listener for the connection
     */
    public ConnectionMyPois(Context context, String raw, ConnectionListener aListener){
        super(context, raw, "pois/?mine=1", aListener, true);
        super.setMethod(HttpConnection.Method.GET);
        disableLoading = true;
    }

    /**
     * Connection to deleteMyPois
     *
     * @param context
     *         The context of the call
     * @param raw
     *         The payload of the connection
     * @param aListener
     *         The listener for the connection
     * @param aHash
     *         The hash to delete of myPois
     */
    public ConnectionMyPois(Context context, String raw, ConnectionListener aListener, String aHash){
        // aHash fills the single %s: "abc" gives "pois/abc", and a null hash gives "pois/null".
        super(context, raw, String.format("pois/%s", aHash), aListener, true);
        super.setMethod(HttpConnection.Method.DELETE);
        disableLoading = true;
    }

    @Override
    public void request(){
        // Both constructors parse into ResponsePoi, whether listing or deleting.
        super.request(ResponsePoi.class);
    }

}
