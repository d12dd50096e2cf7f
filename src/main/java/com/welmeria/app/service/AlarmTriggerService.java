/*
 * Runs once per alarm to switch a temporary group visibility off. It looks up the stored group,
 * sends the change through ConnectionVisibilityAndMap and, when that succeeds, marks the stored
 * group as not visible. Every path stops the service with its own start id, and the service never
 * asks to be restarted.
 */
package com.welmeria.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionVisibilityAndMap;
import com.welmeria.app.model.BodyVisibilityGroup;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.util.Common;

import java.util.ArrayList;

/**
 * Ends a temporary visibility: started by the alarm that AbstractActivity sets, with the group's
 * hash in "GROUP_HASH", it turns the user's visibility in that group off on the server, and then
 * in the stored groups.
 */
public class AlarmTriggerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String hash = intent == null ? null : intent.getStringExtra("GROUP_HASH");
        GroupMenu group = Common.findGroup(hash);
        // There is nothing to do when the hash is missing, the group is not stored, or the user is
        // already not visible, so the service stops at once.
        if (group == null || !group.isIamVisible()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        ArrayList<Object> args = new ArrayList<>();
        args.add(hash);
        args.add(group.getAttenderHash());
        ConnectionVisibilityAndMap conn = new ConnectionVisibilityAndMap(this, null, new AbstractConnection.ConnectionListener() {
            @Override
            public void onConnectionComplete(AbstractConnection connection) {
                // Reads the stored list again and finds the group by hash once more, so the saved
                // copy changes only if it still holds that group.
                ArrayList<GroupMenu> groups = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
                int pos = Common.findGroupPos(hash);
                if (pos >= 0) {
                    groups.get(pos).setIamVisible(false);
                    Common.getStorage().putSerializable("groups", groups);
                }
                stopSelf(startId);
            }

            @Override
            public void onConnectionFail(AbstractConnection connection) {
                stopSelf(startId);
            }
        }, args);
        // Keeps the current map flag and sends only visible as false.
        conn.setBody(new BodyVisibilityGroup(group.isShowedMap() ? "true" : "false", "false"));
        conn.request();
        return START_NOT_STICKY;
    }
}
