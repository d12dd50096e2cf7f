/*
 * Stand-in for the Pushwoosh push service (com.pushwoosh.notification): an app's handler of the
 * pushes it receives. deliver does what the service does when a push arrives: it creates the
 * class the manifest names under com.pushwoosh.notification_service_extension and hands it the
 * push.
 */
package com.pushwoosh.notification;

import android.content.Context;
import android.content.pm.PackageManager;

public class NotificationServiceExtension {

    private static final String META_EXTENSION = "com.pushwoosh.notification_service_extension";

    private Context mContext;

    /**
     * true when the extension handled the push itself.
     */
    protected boolean onMessageReceived(PushMessage message) {
        return false;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public static boolean deliver(Context context, PushMessage message) {
        Context app = context.getApplicationContext();
        try {
            String name = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(META_EXTENSION);
            NotificationServiceExtension extension = name == null ? new NotificationServiceExtension()
                    : (NotificationServiceExtension) Class.forName(name).newInstance();
            extension.mContext = app;
            return extension.onMessageReceived(message);
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the push extension", e);
        }
    }
}
