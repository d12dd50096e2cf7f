package com.welmeria.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmeria.app.R;

/**
 * The server the app talks to: one of the base URLs of R.array.base_urls (the list that
 * ServicesConfigurationActivity shows), chosen by its position and kept.
 */
public class UrlPreferences {

    private static final String PREFS = "url_preferences";
    private static final String KEY_INDEX = "url_index";

    public static String getBaseUrl(Context context) {
        return context.getResources().getStringArray(R.array.base_urls)[getUrlIdx(context)];
    }

    public static int getUrlIdx(Context context) {
        return prefs(context).getInt(KEY_INDEX, 0);
    }

    public static void setUrlIndex(Context context, int index) {
        prefs(context).edit().putInt(KEY_INDEX, index).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
