/*
 * Wraps a Context to set up two notification channels on Android O and later, one high-importance
 * and one low-importance, and to build notifications for each. The constructor creates the
 * channels. getNotification1 and getNotification2 return builders bound to the first and second
 * channel, and notify posts a builder through a lazily fetched NotificationManager. A caller picks
 * a builder, adjusts it, then passes it to notify with an id.
 */
package com.welmeria.app.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.welmeria.app.R;

public class NotificationHelper extends ContextWrapper {

    public static final String CHANNEL_ONE_ID = "com.welmeria.app.push.SOUND";
    public static final String CHANNEL_ONE_NAME = "Channel One";
    public static final String CHANNEL_TWO_ID = ".com.welmeria.app.push.SILENCE";
    public static final String CHANNEL_TWO_NAME = "Channel Two";
    private NotificationManager notifManager;

    public NotificationHelper(Context base) {
        super(base);
        // Channels exist only from API 26. On older versions NotificationCompat ignores the
        // channel id given to the builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels();
        }
    }

    private void createChannels() {

        // create android channel
        NotificationChannel androidChannel = new NotificationChannel(CHANNEL_ONE_ID,
                CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(true);
        androidChannel.setShowBadge(true);
        // Both channels share lights, badges and public lock-screen visibility; they differ only
        // in importance, HIGH versus LOW.
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // create android channel
        NotificationChannel androidChannelSilence = new NotificationChannel(CHANNEL_TWO_ID
                , CHANNEL_TWO_NAME, NotificationManager.IMPORTANCE_LOW);
        // Sets whether notifications posted to this channel should display notification lights
        androidChannelSilence.enableLights(true);
        androidChannelSilence.setShowBadge(true);
        androidChannelSilence.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Creating a channel whose id already exists does not reset its importance or user
        // settings, so building this helper again leaves existing channels as the user left them.
        getManager().createNotificationChannel(androidChannel);
        getManager().createNotificationChannel(androidChannelSilence);

    }

    /**
     * The manager is fetched once and reused by createChannels and notify.
     */
    private NotificationManager getManager() {
        if (notifManager == null) {
            notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notifManager;
    }

    public NotificationCompat.Builder getNotification1(String title, String message) {
        // On O and later, the sound channel's importance, not builder defaults, decides whether
        // the notification makes a sound. Before O, the defaults and priority do.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ONE_ID);
        builder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(getResources().getColor(R.color.primaryColor))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        // Same icon choice as the notifications built in the push receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.welmeria_lolllipop);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        return builder;
    }

    public NotificationCompat.Builder getNotification2(String title, String message) {
        // No defaults or priority are set here. Before O this gives a quiet notification; from O
        // on, the low-importance channel decides.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_TWO_ID);
        builder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.primaryColor))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.welmeria_lolllipop);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        return builder;
    }

    public void notify(int id, NotificationCompat.Builder notification) {
        // A new Notification is built on each call. Posting with an id already shown replaces that
        // notification.
        getManager().notify(id, notification.build());
    }
}
