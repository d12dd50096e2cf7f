package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyInvite;
import com.welmeria.app.model.BodyUsersGroup;
import com.welmeria.app.model.ResponseQR;
import com.welmeria.app.model.UserInvite;
import com.welmelio.connection.manager.HttpConnection;

import java.util.ArrayList;

public class ConnectionUsersToGroupQR extends AbstractConnection{

    public ConnectionUsersToGroupQR(Context context, String raw, ConnectionListener aListener, String aHash){
        // Same path and default method as ConnectionUsersToGroup; only the reply type differs.
        super(context, raw, String.format("groups/%s/attenders?n=1000&p=1", aHash), aListener, true);
        disableLoading = true;
    }

    /**
     * Set the bodyJson for the connection
     *
     * @param value
     *         The bodyUsersGroup do you want send
     *
     * @return The return connection is for concatenate call method.
     */
    public ConnectionUsersToGroupQR setBody(BodyUsersGroup value){
        // Sets the raw JSON body, as in ConnectionUsersToGroup.
        this.setRawParams(value, HttpConnection.RawType.JSON);
        return this;
    }

    /**
     * Set the bodyJson for the connection
     *
     * @param value
     *         The users to invite do you want send
     *
     * @return The return connection is for concatenate call method.
     */
    public ConnectionUsersToGroupQR setBody(ArrayList<UserInvite> value){
        // Chosen by the argument's declared type at compile time.
        this.setRawParams(value, HttpConnection.RawType.JSON);
        return this;
    }
    /**
     * Set the bodyJson for the connection
     *
     * @param value
     *         The bodyInvite do you want send
     *
     * @return The return connection is for concatenate call method.
     */
    public ConnectionUsersToGroupQR setBodyInvite(BodyInvite value){
        // Sets the BodyInvite body under its own setter name.
        this.setRawParams(value, HttpConnection.RawType.JSON);
        return this;
    }

    @Override
    public void request(){
        // Parses the reply into ResponseQR instead of ResponseUsersGroup.
        super.request(ResponseQR.class);
    }
}
