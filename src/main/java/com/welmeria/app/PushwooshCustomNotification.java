/*
 * Turns Pushwoosh pushes that carry custom JSON into app actions and local notifications.
 * onMessageReceived parses the custom data with Gson and passes it to handlePushMessage. That
 * method either logs the user out, marks the stored user's email as confirmed, or builds a
 * notification through createNotification. For group chat pushes, createNotification first makes
 * sure the group's chat is cached in Common storage, fetching it with ConnectionChat when it is
 * missing. prepareNotif then picks a sound or silent channel, holds the notification back when
 * that chat is open, and posts it. Results reach the rest of the app through the new_message,
 * logout and update-menu-notification broadcasts.
 */
package com.welmeria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.SplashActivity;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionChat;
import com.welmeria.app.connection.ConnectionLogout;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.ResponseChat;
import com.welmeria.app.model.User;
import com.welmeria.app.push.MyPushMessage;
import com.welmeria.app.push.PushGroup;
import com.welmeria.app.push.PushMessageData;
import com.welmeria.app.service.LocationUpdatesService;
import com.welmeria.app.util.Common;
import com.google.gson.Gson;
import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import java.util.ArrayList;

public class PushwooshCustomNotification extends NotificationServiceExtension {

    /**
     * Shared by both prepareNotif overloads. Each call resets it to true and clears it when the
     * push belongs to the chat the user has open, so it only reflects the latest call.
     */
    private boolean createNotif;

    @Override
    protected boolean onMessageReceived(PushMessage pushMessage) {
        Log.d("PUSHHHHH",pushMessage.getMessage());
        // Returning true tells the Pushwoosh extension that the push was handled here. Pushes
        // without custom data return false and are left to its default handling.
        if (pushMessage.getCustomData() != null) {
            Gson g = new Gson();
            MyPushMessage myPush = g.fromJson(pushMessage.getCustomData(), MyPushMessage.class);
            handlePushMessage(pushMessage, myPush);
            return true;
        }else {
            return false;
        }
    }

    private void handlePushMessage(PushMessage push, MyPushMessage message) {
        String title = push.getHeader();
        // Falls back to the app_name string when the push has no header, so the notification
        // always has a title.
        if (TextUtils.isEmpty(title)) {
            title = getApplicationContext().getString(R.string.app_name);
        }
        String type = message.getType();
        // A null type falls through to the generic notification branch at the end.
        if (type != null && type.equals("logout")) {
            // Si esta abierta la app, seteo el logout directamente
            if (Common.isAppRunning(getApplicationContext())) {
                logout(getApplicationContext());
            } else {
                // Hago la peticion al server
                ConnectionLogout conn = new ConnectionLogout(getApplicationContext(), null, new AbstractConnection.ConnectionListener() {
                    @Override
                    public void onConnectionComplete(AbstractConnection connection) {
                        // Runs only on success. On failure nothing is removed and storage stays as
                        // it was.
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
                        // The groups list must be read before the groups key is removed below,
                        // because each group's chat cache key is chat_ plus its hash. A missing
                        // list gives an empty list, so the loop does nothing.
                        ArrayList<GroupMenu> g = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", new ArrayList<GroupMenu>());
                        for (GroupMenu gr : g){
                            Common.getStorage().remove("chat_" + gr.getHash());
                        }
                        Common.getStorage().remove("groups");

                        // LocationUpdatesService is stopped only after the session data has been
                        // cleared.
                        Intent locationService = new Intent(getApplicationContext(), LocationUpdatesService.class);
                        getApplicationContext().stopService(locationService);
                    }

                    @Override
                    public void onConnectionFail(AbstractConnection connection) {

                    }
                });
                conn.request();
            }
        } else if (type != null && type.equals("email_confirmed")) {
            // Only a stored user is updated. With no user, no notification is shown. The flag is
            // written as the string 1 and the user is saved back under the same key.
            User u = (User) Common.getStorage().getSerializable("storageUserEntity", null);
            if (u != null) {
                u.setEmailConfirmed("1");
                Common.getStorage().putSerializable("storageUserEntity", u);
                createNotification(getApplicationContext(), title, "Tu cuenta ha sido validada.", null);
            }
        } else {
            // Prefers the text inside data, and falls back to the top-level text when data or its
            // text is null.
            createNotification(getApplicationContext(), title, message.getData() != null && message.getData().getText() != null ? message.getData().getText() : message.getText(), message.getData());
        }

    }

    private void createNotification(final Context context, final String title, final String message, final PushMessageData pushData) {

        final Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("notificacionesPendientes", true);
        intent.putExtra("extraTitle", title);
        intent.putExtra("extraMensaje", message);

        // getExtras is non-null here because three extras were just added.
        Log.d("PUSH EXTRAS",intent.getExtras().toString());

        if (pushData != null && pushData.getGroup() != null) {
            Bundle bundle = new Bundle();

            final PushGroup g = pushData.getGroup();
            ArrayList<Message> msg = new ArrayList<Message>();
            // A missing cache leaves msg as a new empty list. The fetch below therefore runs both
            // when no chat is stored and when the stored chat has no messages.
            if (Common.getStorage().getSerializable("chat_" + g.getHash(), null) != null){
                msg = (ArrayList<Message>) Common.getStorage().getSerializable("chat_" + g.getHash(), null);
            }

            if (msg == null || msg.isEmpty()) {
                // Any exception while building or starting the request is caught and ignored. In
                // that case no notification is posted for this push.
                try {
                    // Si no tengo el chat en localstorage, lo pido al server y lo seteo
                    final ArrayList<Object> args = new ArrayList<>();

                    // ConnectionChat receives the group hash first and then the getRegDate value,
                    // in that order.
                    args.add(g.getHash());
                    args.add(g.getRegDate());


                    AbstractConnection.ConnectionListener chatListener = new AbstractConnection.ConnectionListener() {
                        public void onConnectionComplete(AbstractConnection connection) {

                            ResponseChat resp = (ResponseChat) connection.getResponse();
                            // An empty or missing response still posts the notification, only
                            // without the extraMessagePush extra.
                            if (resp != null && resp.getMessages() != null && resp.getMessages().size() != 0) {
                                // Con mas de un mensaje, los añado al chat guardado
                                if (resp.getMessages().size() != 1){
                                    ArrayList<Message> msg = (ArrayList<Message>) Common.getStorage().getSerializable("chat_" + resp.getMessages().get(0).getGroup().getHash(), new ArrayList<Message>());
                                    msg.addAll(resp.getMessages());
                                    Common.getStorage().putSerializable("chat_" + resp.getMessages().get(0).getGroup().getHash(), msg);
                                }
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("extraMessagePush", pushData.asMessage());
                                intent.putExtras(bundle);
                            }
                            // Runs only after the asynchronous response, so the notification
                            // appears once the fetch has finished.
                            prepareNotif(pushData, context, intent, title, message);
                        }

                        // On failure the push itself is still attached as extraMessagePush and the
                        // notification is posted.
                        public void onConnectionFail(AbstractConnection connection) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("extraMessagePush", pushData.asMessage());
                            intent.putExtras(bundle);
                            prepareNotif(pushData, context, intent, title, message);
                        }
                    };

                    ConnectionChat connChat = new ConnectionChat(context, null, chatListener, args);

                    connChat.request();
                } catch (Exception ex) {

                }

            } else {
                // When there is no connection, the push is appended to the cached chat so it is
                // kept locally.
                if (!Common.isConnected(context)){
                    msg.add(pushData.asMessage());
                    Common.getStorage().putSerializable("chat_" + g.getHash(), msg);
                }

                bundle.putSerializable("extraMessagePush", pushData.asMessage());
                intent.putExtras(bundle);
                prepareNotif(pushData, context, intent, title, message);
            }

        } else {

            // Pushes without a group open SplashActivity instead, with the same extras. Passing
            // null pushData to prepareNotif skips the per-group sound check, the open-chat check
            // and the notification counter.
            Intent intentSplash = new Intent(context, SplashActivity.class);
            intentSplash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intentSplash.putExtra("notificacionesPendientes", true);
            intentSplash.putExtra("extraTitle", title);
            intentSplash.putExtra("extraMensaje", message);

            prepareNotif(null, context, intentSplash, title, message);
        }

    }

    private void prepareNotif(PushMessageData pushData, Context context, Intent intent, String title, String message){
        // Sound starts on. The global soundNotif switch, which defaults to true, turns it off for
        // every push. A GroupMenu whose hash matches the push's group and whose isSound is false
        // turns it off for that group. For example, with soundNotif true and group A muted, a push
        // for A is silent and a push for B rings.
        boolean sound = true;

        if (Common.getStorage().getBoolean("soundNotif", true)) {

            if (pushData != null && pushData.getGroup() != null) {
                ArrayList<GroupMenu> menu = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
                if (menu != null){
                    for (GroupMenu g : menu){
                        if (g.getHash().equals(pushData.getGroup().getHash()) && !g.isSound()){
                            sound = false;
                        }
                    }
                }
            }

        } else {
            sound = false;
        }


        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = null;
        if (sound) {
            // Points at the app's raw welmeria_notification sound resource by its package-scoped
            // URI.
            Uri soundUri = Uri.parse("android.resource://"
                    + context.getPackageName() + "/raw/welmeria_notification");
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            // On Android 8 and later, a channel's sound and importance are fixed once it is
            // created. Sounding and silent pushes therefore use two separate channel IDs.
            // Recreating an existing channel does not change those settings.
            String channelIdLocation = "com.welmeria.app.push.SOUND";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;

                String channelNameLocation = "Channel One";
                NotificationChannel notificationChannel = new NotificationChannel(channelIdLocation, channelNameLocation, importance);
                notificationChannel.enableLights(true);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setDescription("Localización activa");
                AudioAttributes att = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                notificationChannel.setSound(soundUri, att);

                notifManager.createNotificationChannel(notificationChannel);
            }
            // The builder's own sound and defaults are what apply on versions before Android 8,
            // which have no channels.
            builder = new NotificationCompat.Builder(getApplicationContext(), channelIdLocation);

            builder.setSound(soundUri);

            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        }else {
            String channelIdLocation = ".com.welmeria.app.push.SILENCE";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                String channelNameLocation = "Channel Two";
                NotificationChannel notificationChannel = new NotificationChannel(channelIdLocation, channelNameLocation, importance);
                notificationChannel.enableLights(true);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setDescription("Localización activa");
                // A null sound on the channel keeps pushes routed here silent on Android 8 and
                // later.
                notificationChannel.setSound(null, null);

                notifManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(getApplicationContext(), channelIdLocation);

            builder.setSound(null);
        }

        createNotif = true;

        // When the user is inside the chat of the push's group, no system notification is posted.
        // The message is handed to the open chat through the new_message broadcast instead. An
        // empty lastGroupChat never matches.
        if (Common.getStorage().getBoolean("imInChat", false)) {
            if (pushData != null && pushData.getGroup() != null) {
                String lastUserChat = Common.getStorage().getString("lastGroupChat", "");
                if (!TextUtils.isEmpty(lastUserChat)) {
                    if (lastUserChat.equals(pushData.getGroup().getHash())) {
                        createNotif = false;
                        updateMyChat(context, pushData.asMessage());
                    }
                }
            }
        }

        if (createNotif) {

            // A fixed ID makes each new notification replace the one still shown, so only the
            // latest push stays visible.
            int notifyID = -12345;

            if (pushData != null && pushData.getGroup() != null) {
                // The group's counter is updated only when a notification is actually posted.
                Common.updateNumNotif(pushData.getGroup().getHash(), true);
            }

            // The request code comes from the current thread's CPU time, so successive calls
            // usually get distinct PendingIntents. With FLAG_UPDATE_CURRENT, an existing matching
            // one would take this intent's extras.
            PendingIntent notifyIntent = PendingIntent.getActivity(context, (int) SystemClock.currentThreadTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(notifyIntent);
            // Lollipop and later get a dedicated small icon, and earlier versions use the launcher
            // icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.mipmap.welmeria_lolllipop);
            } else {
                builder.setSmallIcon(R.mipmap.ic_launcher);
            }

            // BigTextStyle shows the full message when the notification is expanded. Auto-cancel
            // removes it once it is tapped.
            builder.setContentTitle(title).setContentText(message)
                    .setAutoCancel(true)
                    .setColor(getApplicationContext().getResources().getColor(R.color.primaryColor))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message));

            notifManager.notify(notifyID, builder.build());
        }
        // The menu refresh is broadcast whether or not a notification was posted.
        updateGroups(context);
    }



    /**
     * Fills a builder and manager supplied by the caller. With sound it uses DEFAULT_ALL and the
     * device's default notification sound rather than the app's raw sound. The open-chat check,
     * counter and fixed ID work as in the other overload.
     */
    private void prepareNotif(PushMessageData pushData, NotificationCompat.Builder builder, Context context, Intent intent
            , NotificationManager notificationManager){
        boolean sound = true;
        // Both channel blocks below need this flag as well as Android 8 or later.
        boolean canUseNotificationChannels = false;

        if (Common.getStorage().getBoolean("soundNotif", true)) {

            if (pushData != null && pushData.getGroup() != null) {
                ArrayList<GroupMenu> menu = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
                if (menu != null){
                    for (GroupMenu g : menu){
                        if (g.getHash().equals(pushData.getGroup().getHash()) && !g.isSound()){
                            sound = false;
                        }
                    }
                }
            }

        } else {
            sound = false;
        }


        if (sound) {
            builder.setDefaults( Notification.DEFAULT_ALL);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(soundUri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canUseNotificationChannels) {
                //API 26
                NotificationChannel notificationChannel = new NotificationChannel(
                        context.getPackageName(), "Welmeria Notifications",
                        NotificationManager.IMPORTANCE_HIGH);
                // Configure the notification channel.
                notificationChannel.setDescription("Localización activa");
                builder.setChannelId(context.getPackageName());
                AudioAttributes att = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                notificationChannel.setSound(soundUri, att);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canUseNotificationChannels) {
                //API 26
                NotificationChannel notificationChannel = new NotificationChannel(
                        context.getPackageName() + "_silence", "Welmeria Notifications",
                        NotificationManager.IMPORTANCE_LOW);
                // Configure the notification channel.
                notificationChannel.setDescription("Localización activa");
                builder.setChannelId(context.getPackageName() + "_silence");
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder.setSound(null);
        }

        createNotif = true;

        if (Common.getStorage().getBoolean("imInChat", false)) {
            if (pushData != null && pushData.getGroup() != null) {
                String lastUserChat = Common.getStorage().getString("lastGroupChat", "");
                if (!TextUtils.isEmpty(lastUserChat)) {
                    if (lastUserChat.equals(pushData.getGroup().getHash())) {
                        createNotif = false;
                        updateMyChat(context, pushData.asMessage());
                    }
                }
            }
        }

        if (createNotif) {

            int notifyID = -12345;

            if (pushData != null && pushData.getGroup() != null) {
                Common.updateNumNotif(pushData.getGroup().getHash(), true);
            }

            PendingIntent notifyIntent = PendingIntent.getActivity(context, (int) SystemClock.currentThreadTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(notifyIntent);

            notificationManager.notify(notifyID, builder.build());
        }
        updateGroups(context);
    }

    /**
     * Sends new_message only to this app's package, with the Message under extraMessagePush.
     */
    static void updateMyChat(Context context, Message m) {
        Intent intent = new Intent("new_message");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extraMessagePush", m);
        context.sendBroadcast(intent);
    }

    /**
     * Restricted to this app's package. In the shown code it is sent only when Common.isAppRunning
     * is true.
     */
    static void logout(Context context) {
        Intent intent = new Intent("logout");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered with it in this process get
     * the menu refresh.
     */
    static void updateGroups(Context context) {
        Intent intent = new Intent("update-menu-notification");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
