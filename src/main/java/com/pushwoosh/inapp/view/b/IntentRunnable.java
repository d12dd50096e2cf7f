/*
 * Wraps an owner of type h and an Intent in a Runnable whose run passes both to the static
 * h.access$3100, so that call can be posted and run later.
 */
package com.pushwoosh.inapp.view.b;

import android.content.Intent;

final class IntentRunnable implements Runnable {
    private final h owner;
    private final Intent intent;

    private IntentRunnable(h owner, Intent intent) {
        this.owner = owner;
        this.intent = intent;
    }

    public static Runnable create(h owner, Intent intent) {
        return new IntentRunnable(owner, intent);
    }

    @Override
    public void run() {
        h.access$3100(owner, intent);
    }
}
