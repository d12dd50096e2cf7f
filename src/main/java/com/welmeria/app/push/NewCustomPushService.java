/*
 * Turns incoming push broadcasts into app actions. A "logout" payload ends the session. An
 * "email_confirmed" payload marks the stored user entity. Any other JSON payload, or a plain text
 * message, becomes a notification. onReceive reads the extras and hands off to createNotification,
 * which builds a Message, may cache it or fetch the group's chat first, and then calls
 * prepareNotif to choose sound, skip or post the notification, and broadcast a menu refresh. All
 * shared state lives under keys in Common.getStorage(); the two instance fields are rewritten on
 * every call.
 */
package com.welmeria.app.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.welmeria.app.R;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.SplashActivity;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionChat;
import com.welmeria.app.connection.ConnectionLogout;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.ResponseChat;
import com.welmeria.app.model.User;
import com.welmeria.app.service.LocationUpdatesService;
import com.welmeria.app.util.Common;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCustomPushService extends BroadcastReceiver {

  /**
   * The body text comes from the "title" extra and the heading from "header"; the "u" extra
   * carries a JSON string whose "type" value chooses the branch in onReceive.
   */
  private static final String PUSH_MESSAGE = "title";
  private static final String PUSH_TITLE = "header";
  private static final String PUSH_TYPE = "type";
  private static final String PUSH_JSON = "u";

  /**
   * mJson keeps the last parsed "data" object. createNotif is reset to true at the start of each
   * prepareNotif run before the in-chat check may clear it.
   */
  JSONObject mJson;
  boolean createNotif;

    @Override
    public void onReceive(final Context context, Intent intent) {
      Bundle extras = intent.getExtras();
        // A broadcast whose extras bundle is empty is ignored entirely.
        if (!extras.isEmpty()) {
          String title = extras.getString(PUSH_TITLE);
          // A missing or empty heading falls back to the app name.
          if (TextUtils.isEmpty(title)) title = context.getString(R.string.app_name);
          String message = extras.getString(PUSH_MESSAGE);
          String type = extras.getString(PUSH_TYPE);
          try {
            if (extras.getString(PUSH_JSON) != null) {
              // The "u" string is parsed here only to read "type" and again below for "data".
              // Malformed JSON or a missing "type" key jumps to the catch, which falls back to the
              // plain message.
              String t = new JSONObject(extras.getString(PUSH_JSON)).getString("type");
              if (t != null && t.equals("logout")) {
                // With the app running, the "logout" broadcast leaves the cleanup to the running
                // screens. Otherwise the branch below does the server call and storage cleanup
                // itself.
                if(Common.isAppRunning(context)){
                  logout(context);
                } else{
                  // App not running: log out on the server and clear the stored session here
                  ConnectionLogout conn = new ConnectionLogout(context, null, new AbstractConnection.ConnectionListener() {
                    @Override
                    public void onConnectionComplete(final AbstractConnection connection) {
                      // Keys are cleared only after the server call completes; on failure the
                      // callback is empty and the stored session stays.
                      Common.getStorage().remove("storageUserHash");
                      Common.getStorage().remove("storageUserEntity");
                      Common.getStorage().remove("deletePoi");
                      Common.getStorage().remove("extraHash");
                      Common.getStorage().remove("hashChat");
                      Common.getStorage().remove("nameChat");
                      Common.getStorage().remove("storageApiKey");
                      Common.getStorage().remove("pushToken");
                      Common.getStorage().remove("storageUser");
                      Common.getStorage().remove("soundNotif");
                      Common.getStorage().remove("imInChat");
                      Common.getStorage().remove("lastGroupChat");
                      Common.getStorage().remove("poiPosition");
                      // The group list must be read before "groups" is removed, because each
                      // per-group cache key "chat_<hash>" is derived from it. With two groups "a"
                      // and "b", this removes "chat_a" and "chat_b".
                      ArrayList<GroupMenu> g = (ArrayList)Common.getStorage().getSerializable("groups", new ArrayList<GroupMenu>());
                      for (final GroupMenu gr: g) {
                        Common.getStorage().remove("chat_"+gr.getHash());
                      }
                      Common.getStorage().remove("groups");
                      final Intent locationService = new Intent(context.getApplicationContext(), LocationUpdatesService.class);
                      context.getApplicationContext().stopService(locationService);
                    }

                    @Override
                    public void onConnectionFail(final AbstractConnection connection) {
                    }
                  });

                  conn.request();
                }

              } else if (t != null && t.equals("email_confirmed")) {
                // The stored user is changed in place and written back. With no stored user, the
                // push has no effect.
                User u = (User) Common.getStorage().getSerializable("storageUserEntity", null);
                if (u!=null) {
                  u.setEmailConfirmed("1");
                  Common.getStorage().putSerializable("storageUserEntity", u);
                }
              } else{
                // The payload's "data" object must contain "text". If it is missing, the
                // JSONException path shows the plain message instead.
                mJson = new JSONObject(extras.getString(PUSH_JSON)).getJSONObject("data");
                createNotification(context, title, mJson.getString("text"), type, mJson);
              }
            } else {
              if (message!=null && !message.isEmpty())
                createNotification(context, title, message, type, null);
            }
          }catch (JSONException e){
            e.printStackTrace();
            // Fallback when the payload can't be parsed: the plain message is shown only if it is
            // non-empty.
            if (message!=null && !message.isEmpty())
              createNotification(context, title, message, type, null);
          }
        }
    }

    /**
     * With json, parses a chat message and either notifies at once, when a cached chat exists for
     * its group, or first loads the chat from the server and notifies in the callback. Without
     * json, the tap opens SplashActivity and the Message stays empty.
     */
    private void createNotification(final Context context, String title, String message, String type, JSONObject json){
      int color = context.getResources().getColor(R.color.primaryColor);
      final NotificationManager notificationManager =
              (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder.setContentTitle(title)
              .setContentText(message)
              .setAutoCancel(true)
              .setDefaults( Notification.DEFAULT_ALL)
              .setPriority(Notification.PRIORITY_HIGH)
              .setColor(color)
              .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
      // A separate small icon is used from Lollipop on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        builder.setSmallIcon(R.mipmap.welmeria_lolllipop);
      } else {
        builder.setSmallIcon(R.mipmap.ic_launcher);
      }
      final Intent intent = new Intent(context, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.putExtra("notificacionesPendientes", true);
      intent.putExtra("extraTitle", title);
      intent.putExtra("extraMensaje", message);
      Log.d("PUSH EXTRAS", intent.getExtras().toString());

      // When json is null, m keeps no group, so prepareNotif skips the per-group sound and in-chat
      // checks.
      final Message m = new Message();
      if (json!=null){
        final Bundle bundle = new Bundle();
        try {
          m.setText(json.getString("text"));
          User user = new User();
          // The keys "user.username", "regDate", "hash", "group.hash" and "group.name" are all
          // required. Any missing key lands in the catch at the end, and no notification is
          // posted.
          user.setUserName(json.getJSONObject("user").getString("username"));
          m.setUser(user);
          m.setRegDate(json.getString("regDate"));
          m.setHash(json.getString("hash"));
          final GroupMenu g = new GroupMenu();
          g.setHash(json.getJSONObject("group").getString("hash"));
          g.setName(json.getJSONObject("group").getString("name"));
          m.setGroup(g);
          final ConnectionChat connChat;

          ArrayList<Message> msg = new ArrayList<>();
          if (Common.getStorage().getSerializable("chat_"+g.getHash(), null)!=null)
            msg = (ArrayList<Message>) Common.getStorage().getSerializable("chat_"+g.getHash(), null);
          if (msg!=null && !msg.isEmpty()) {
            // The message is appended to the cached chat and stored back only when
            // Common.isConnected reports no connection.
            if (!Common.isConnected(context)){
              msg.add(m);
              Common.getStorage().putSerializable("chat_"+g.getHash(), msg);
            }
            bundle.putSerializable("extraMessagePush", m);
            intent.putExtras(bundle);
            prepareNotif(m, builder, context, intent, notificationManager);
          } else {
            // No cached chat for this group: load it from the server before notifying
            try {
              // The arguments are passed in this order: the group hash, then the attender reg date
              // of the new GroupMenu, which this method never sets.
              ArrayList<Object> args = new ArrayList<>();
              args.add(g.getHash());
              args.add(g.getAttenderRegDate());
              connChat = new ConnectionChat(context, null, new AbstractConnection.ConnectionListener() {
                @Override
                public void onConnectionComplete(final AbstractConnection connection) {
                  ResponseChat resp = (ResponseChat) connection.getResponse();
                  // An empty or null response posts no notification.
                  if (resp== null || resp.getMessages()==null || resp.getMessages().size()==0)
                    return;
                  // Server messages are appended to the cache only when more than one comes back.
                  // With three messages, the list under "chat_<first message's group hash>" grows
                  // by three; with one, nothing is cached but the notification still posts.
                  if (resp.getMessages().size() != 1) {
                    ArrayList<Message> msgs = (ArrayList)Common.getStorage().getSerializable("chat_"+resp.getMessages().get(0).getGroup().getHash(), new ArrayList<Message>());
                    msgs.addAll(resp.getMessages());
                    Common.getStorage().putSerializable("chat_"+resp.getMessages().get(0).getGroup().getHash(), msgs);
                  }

                  bundle.putSerializable("extraMessagePush", m);
                  intent.putExtras(bundle);
                  prepareNotif(m, builder, context, intent, notificationManager);

                }

                @Override
                public void onConnectionFail(final AbstractConnection connection) {
                }
              }, args);

              connChat.request();
            } catch(Exception e) {
              // ignored
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }  else {
        final Intent intentSplash = new Intent(context, SplashActivity.class);
        intentSplash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intentSplash.putExtra("notificacionesPendientes", true);
        intentSplash.putExtra("extraTitle", title);
        intentSplash.putExtra("extraMensaje", message);

        prepareNotif(m, builder, context, intentSplash, notificationManager);
      }
    }

      /**
       * Sound is on unless the stored "soundNotif" (default true) is false, or a stored group with
       * the same hash as the message's group has sound off. For example, soundNotif true with
       * group "a" muted makes a message for "a" silent.
       */
      private void prepareNotif(Message m, NotificationCompat.Builder builder, Context context, Intent intent, NotificationManager notificationManager) {
    boolean sound = true;
    if (Common.getStorage().getBoolean("soundNotif", true)){
      if (m.getGroup()!= null){
        ArrayList<GroupMenu> menu = (ArrayList<GroupMenu>)Common.getStorage().getSerializable("groups", null);
        if (menu!= null)
          for (GroupMenu g : menu)
            if (g.getHash().equals(m.getGroup().getHash()))
              if (!g.isSound())
                sound = false;
      }
    } else {
      sound = false;
    }

    if (sound) {
      builder.setDefaults( Notification.DEFAULT_ALL);
    } else {
      // A silent notification keeps only the default lights and has its sound cleared.
      builder.setDefaults(Notification.DEFAULT_LIGHTS)
              .setSound(null);
    }
    createNotif = true;
    // Don't notify if the user is already looking at this group's chat; update it instead
    if (Common.getStorage().getBoolean("imInChat", false) && m.getGroup()!=null){
      String lastUserChat = Common.getStorage().getString("lastGroupChat", "");
      if (!TextUtils.isEmpty(lastUserChat) && lastUserChat.equals(m.getGroup().getHash())) {
        createNotif = false;
        updateMyChat(context, m);
      }
    }

    if (createNotif) {
      // The fixed id means each notification posted here replaces the previous one.
      int notifyID = -12345;
      // The group's unread count is raised only when a notification is actually posted.
      if (m.getGroup()!=null) Common.updateNumNotif(m.getGroup().getHash(),true);
      // The request code comes from the thread's CPU time, so taps usually get distinct
      // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras if a code repeats.
      PendingIntent notifyIntent = PendingIntent.getActivity(context,(int) SystemClock.currentThreadTimeMillis(), intent,  PendingIntent.FLAG_UPDATE_CURRENT);
      builder.setContentIntent(notifyIntent);

      notificationManager.notify(notifyID, builder.build());
    }
    // The menu refresh goes out whether or not a notification was posted.
    updateGroups(context);
  }

  static void updateMyChat(Context context, final Message m) {
    Intent intent = new Intent("new_message");
    // Restricting the broadcast to this package keeps other apps from receiving the message.
    intent.setPackage(context.getPackageName());
    intent.putExtra("extraMessagePush", m);
    context.sendBroadcast(intent);
  }

  static void logout(Context context) {
    Intent intent = new Intent("logout");
    context.sendBroadcast(intent);
  }

  /**
   * A local broadcast reaches only receivers registered in this process.
   */
  static void updateGroups(Context context) {
    Intent intent = new Intent("update-menu-notification");
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
