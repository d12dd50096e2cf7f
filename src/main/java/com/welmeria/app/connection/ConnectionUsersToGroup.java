package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyInvite;
import com.welmeria.app.model.BodyUsersGroup;
import com.welmeria.app.model.ResponseUsersGroup;
import com.welmeria.app.model.UserInvite;
import com.welmelio.connection.manager.HttpConnection;

import java.util.ArrayList;

public class ConnectionUsersToGroup extends AbstractConnection{

    /**
     * No method is set here, so the base class default applies; the path is the same as in
     * ConnectionUsersGroup.
     */
    public ConnectionUsersToGroup(Context context, String raw, ConnectionListener aListener, String aHash){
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
    public ConnectionUsersToGroup setBody(BodyUsersGroup value){
        // Sets the raw JSON body; the other setters below set a body the same way.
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
    public ConnectionUsersToGroup setBody(ArrayList<UserInvite> value){
        // This overload is chosen at compile time by the argument's declared type, so the caller
        // must pass an ArrayList<UserInvite>.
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
    public ConnectionUsersToGroup setBodyInvite(BodyInvite value){
        // The BodyInvite body has its own setter name instead of another setBody overload.
        this.setRawParams(value, HttpConnection.RawType.JSON);
        return this;
    }

    @Override
    public void request(){
        // Parses the reply into ResponseUsersGroup.
        super.request(ResponseUsersGroup.class);
    }
}
