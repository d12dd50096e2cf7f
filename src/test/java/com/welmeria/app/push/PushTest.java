/*
 * Drives the app's push handling end to end on the helpers of AppTest. Each test prepares
 * accounts, a group and a chat message, then hands a PushMessage to
 * NotificationServiceExtension.deliver or to a GCM broadcast. It then checks the notification
 * posted under id -12345, the stored group's unread counter and what the notification's intent
 * opens. chatPush fills the bea and group fields, so tests that read them call it first; the other
 * tests set up their own account.
 */
package com.welmeria.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;
import com.welmeria.app.AppTest;
import com.welmeria.app.R;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.SplashActivity;
import com.welmeria.app.fragment.ChatTest;
import com.welmeria.app.fragment.GroupFragment;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

public class PushTest extends AppTest {

    ResponseLogin bea;
    String group;

    /**
     * Ana in Bea's group; Bea writes, and the server's push about it is built from the message.
     */
    PushMessage chatPush(String text) throws Exception {
        bea = signUp("bea@example.com");
        group = createGroupFor(bea, "Montaña");
        join(signUp("ana@example.com"), group);
        confirmEmail("ana@example.com");
        // Clears whatever earlier steps posted, so a notification later found under -12345 comes
        // from the push.
        notifications().cancelAll();
        ChatTest.say(bea, group, text);
        Message m = ChatTest.messages(group).get(0);
        // The group's name is set on the fetched message so the push data carries it next to the
        // group's hash.
        m.getGroup().setName("Montaña");
        JsonObject custom = new JsonObject();
        custom.addProperty("type", "message");
        custom.add("data", new Gson().toJsonTree(m));
        // Title and text are the ones the notification is expected to show.
        return new PushMessage("Montaña", text, custom.toString());
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aChatPushIsNotifiedAndOpensItsChat() throws Exception {
        PushMessage push = chatPush("Hola");
        // With the main activity finished no chat is open, so the push has to end as a
        // notification; aPushForTheOpenChatReachesIt covers the opposite case.
        main().finish();
        NotificationServiceExtension.deliver(app(), push);
        waitFor("the notification", () -> shadowOf(notifications()).getNotification(-12345) != null);
        Notification n = shadowOf(notifications()).getNotification(-12345);
        assertEquals("Montaña", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hola", n.extras.getString(Notification.EXTRA_TEXT));
        // One delivered push leaves the group's unread counter at 1.
        assertEquals(1, Common.findGroup(group).getNumNotif());

        // The saved intent of the notification's PendingIntent is what a tap would start. Building
        // MainActivity from it plays that tap, which should show the chat with its message and
        // bring the counter back to 0.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        idle();
        GroupFragment chat = (GroupFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView list = (RecyclerView) chat.getView().findViewById(R.id.recycler_list);
        waitFor("the message", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        waitFor("the unread count", () -> Common.findGroup(group).getNumNotif() == 0);
    }

    @Test
    public void aPushForTheOpenChatReachesIt() throws Exception {
        PushMessage first = chatPush("Hola");
        MainActivity a = main();
        // Clicking the first child of drawer(a, 1) opens the group's chat, whose list starts with
        // the one message.
        drawer(a, 1).getChildAt(0).performClick();
        idle();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_list);
        waitFor("the first message", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        // A second message is written on the server before the earlier push object is delivered.
        // With the chat open, the list should reach two items and no notification should be
        // posted.
        ChatTest.say(bea, group, "¿Vienes?");
        NotificationServiceExtension.deliver(app(), first);
        waitFor("the new message", () -> list.getAdapter().getItemCount() == 2);
        assertNull(shadowOf(notifications()).getNotification(-12345));
    }

    @Test
    public void emailConfirmedMarksTheStoredUserAndItsNotificationOpensTheSplash() throws Exception {
        signUp("ana@example.com");
        // A fresh account is stored with an empty emailConfirmed. The email_confirmed push should
        // turn it to "1" and post a notification that opens SplashActivity.
        assertEquals("", ((User) Common.getStorage().getSerializable("storageUserEntity", null)).getEmailConfirmed());
        NotificationServiceExtension.deliver(app(), new PushMessage("", "", "{\"type\":\"email_confirmed\"}"));
        waitFor("the notification", () -> shadowOf(notifications()).getNotification(-12345) != null);
        assertEquals("1", ((User) Common.getStorage().getSerializable("storageUserEntity", null)).getEmailConfirmed());
        Intent opens = shadowOf(shadowOf(notifications()).getNotification(-12345).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aPushWithoutAGroupIsNotifiedAsTextAndOpensTheAppWithoutIt() throws Exception {
        signUp("ana@example.com");
        createGroupFor(null, "Montaña");
        serverGroups();
        // A push with text but no type is shown with that text; a message push whose data has no
        // group shows the data's text.
        NotificationServiceExtension.deliver(app(), new PushMessage("", "", "{\"text\":\"Hola\"}"));
        waitFor("the notification", () -> shadowOf(notifications()).getNotification(-12345) != null);
        assertEquals("Hola", shadowOf(notifications()).getNotification(-12345).extras.getString(Notification.EXTRA_TEXT));
        // Cleared between the two pushes so the wait below sees the second notification, not the
        // first.
        notifications().cancelAll();
        NotificationServiceExtension.deliver(app(), new PushMessage("", "", "{\"type\":\"message\",\"data\":{\"text\":\"Adiós\"}}"));
        waitFor("the notification", () -> shadowOf(notifications()).getNotification(-12345) != null);
        assertEquals("Adiós", shadowOf(notifications()).getNotification(-12345).extras.getString(Notification.EXTRA_TEXT));

        Message noGroup = new Message();
        noGroup.setText("Adiós");
        // The intent is built by hand around a message with no group, and MainActivity should
        // still settle on a GroupFragment.
        Intent open = new Intent().putExtra("notificacionesPendientes", true).putExtra("extraMessagePush", noGroup);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GroupFragment);
    }

    @Test
    public void aLogoutPushEndsTheSessionOfAnAppInTheBackground() {
        signUp("ana@example.com");
        // An empty groups list is stored so that its removal by the logout can be observed.
        Common.getStorage().putSerializable("groups", new java.util.ArrayList<>());
        // The only listed process is the app's own with cached importance, so isAppRunning reports
        // false and the push meets an app in the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.processName = app().getPackageName();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        assertFalse(Common.isAppRunning(app()));

        NotificationServiceExtension.deliver(app(), new PushMessage("", "", "{\"type\":\"logout\"}"));
        // The logout should clear both the stored user token and the stored groups.
        waitFor("the logout", () -> Common.getStorage().getString("storageUser", null) == null);
        assertNull(Common.getStorage().getSerializable("groups", null));
    }

    @Test
    public void theBroadcastReceiverNotifiesAChatMessage() throws Exception {
        PushMessage push = chatPush("Hola");
        main().finish();
        // A GCM receive broadcast for this package: header carries the title, title carries the
        // text, and u carries chatPush's custom JSON.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("header", "Montaña").putExtra("title", "Hola").putExtra("u", push.getCustomData());
        List<android.content.pm.ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(gcm, 0);
        // The manifest has to route this broadcast to NewCustomPushService first.
        assertEquals(NewCustomPushService.class.getName(), receivers.get(0).activityInfo.name);
        app().sendBroadcast(gcm);
        waitFor("the notification", () -> shadowOf(notifications()).getNotification(-12345) != null);
        assertEquals(1, Common.findGroup(group).getNumNotif());
        assertNotNull(shadowOf(notifications()).getNotification(-12345).contentIntent);
    }
}
