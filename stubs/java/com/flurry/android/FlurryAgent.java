/* Stand-in for Flurry analytics (com.flurry.android): sessions are reported nowhere. */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
