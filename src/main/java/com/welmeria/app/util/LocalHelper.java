/*
 * Keeps the chosen language code in its own preferences file and turns a context into one whose
 * resources use that language. onAttach wraps a screen's context, so a choice saved with setLocale
 * shows on contexts made after it.
 */
package com.welmeria.app.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The language the user chose in the settings, applied to each screen's context.
 */
public class LocalHelper {

    private static final String PREFS = "locale_preferences";
    private static final String KEY_LANGUAGE = "language";

    public static Context onAttach(Context context) {
        return onAttach(context, getLanguage(context));
    }

    public static Context onAttach(Context context, String language) {
        Locale locale = new Locale(language);
        // From here on, getLanguage's device fallback also returns this language, because that
        // fallback reads Locale.getDefault().
        Locale.setDefault(locale);
        // Copying leaves the context's own configuration as it was.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * The chosen language, or the device's until one is chosen.
     */
    public static String getLanguage(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static void setLocale(Context context, String language) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply();
    }
}
