/*
 * Stand-in for the Pushwoosh push service (com.pushwoosh): registering gives this device's push
 * token, made once and kept, through the callback, on the main thread.
 */
package com.pushwoosh;

import android.os.Handler;
import android.os.Looper;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

import java.util.UUID;

public class Pushwoosh {

    private static final Pushwoosh INSTANCE = new Pushwoosh();

    private final String mToken = UUID.randomUUID().toString().replace("-", "");

    public static Pushwoosh getInstance() {
        return INSTANCE;
    }

    public void registerForPushNotifications(final Callback<String> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.process(new Result<>(mToken));
            }
        });
    }

}
