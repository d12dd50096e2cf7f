/* Stand-in for the Pushwoosh push service (com.pushwoosh.inapp.view.b): the in-app view that IntentRunnable starts an intent from. */
package com.pushwoosh.inapp.view.b;

import android.content.Context;
import android.content.Intent;

final class h {
    private final Context mContext;

    h(Context context) {
        mContext = context;
    }

    static void access$3100(h owner, Intent intent) {
        owner.mContext.startActivity(intent);
    }
}
