package com.framework.library.language;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.framework.library.language.model.Dictionary;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Process-wide holder of the current translation dictionary. Dictionaries are stored as
 * "<locale>.json" in the app files directory, and each stored version is recorded in shared
 * preferences.
 */
public class LanguageLoader {

    private static final String PREFIX = LanguageLoader.class.getName();

    public static final String ACTION_LOAD_SUCCESSFUL = PREFIX + ".ACTION_LOAD_SUCCESSFUL";

    public static final String ACTION_LOAD_FAILED = PREFIX + ".ACTION_LOAD_FAILED";

    private static final String PREFS_NAME = "LangPreferesnces";

    private static final String FILE_LANGUAGE_TEMPLATE = "%1$s.json";

    private static LanguageLoader _instance;

    private Map<String, String> mWords;

    private String mCurrentLocale;

    private int mCurrentVersion;

    private boolean mOverLoadedAndroidAttr;

    private boolean mIsInitialized;

    private LanguageLoader() {
    }

    /**
     * Created lazily on first use, and never synchronized.
     */
    public static LanguageLoader getInstance() {
        if (_instance == null)
            _instance = new LanguageLoader();
        return _instance;
    }

    /**
     * Initialize the language loader. It should perform this initialization on a worker thread.
     *
     * @param ctx         The context whose resources will be loaded
     * @param defLanguage The default language
     * @param resIds      list of resources containing the dictionaries used to initialize the Loader.
     */
    public void initialize(final Context ctx, final String defLanguage, final int... resIds) {
        // Runs on a new thread and reports the result only through a local broadcast.
        // ACTION_LOAD_FAILED is sent unless the default language loads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String successAction = ACTION_LOAD_FAILED;

                Gson gson = new Gson();
                Resources res = ctx.getResources();
                InputStream inputStream;
                Dictionary dict;
                for (int resid : resIds) {
                    inputStream = res.openRawResource(resid);
                    dict = gson.fromJson(new BufferedReader(new InputStreamReader(inputStream)), Dictionary.class);
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A bundled dictionary is copied only if no version has ever been stored for
                    // its locale. A stored copy is therefore never overwritten by a newer bundled
                    // resource.
                    if (Integer.MIN_VALUE == getVersion(ctx, dict.getLocale()))
                        save(ctx, dict);
                }

                // load also returns true when no file exists for the language, so success does not
                // prove that any words were loaded.
                if (load(ctx, defLanguage)) {
                    successAction = ACTION_LOAD_SUCCESSFUL;
                    // Written from the worker thread, and only on success.
                    mIsInitialized = true;
                }
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(successAction));
            }
        }).start();
    }

    /**
     * It initializes the language loader synchronously
     *
     * @param ctx         the context
     * @param defLanguage the default language to load
     * @param resIds      the list of resources containing the dictionaries
     */
    public void initializeSync(Context ctx, String defLanguage, int... resIds) {
        Gson gson = new Gson();
        Resources res = ctx.getResources();
        InputStream inputStream;
        Dictionary dict;
        for (int resid : resIds) {
            inputStream = res.openRawResource(resid);
            dict = gson.fromJson(new BufferedReader(new InputStreamReader(inputStream)), Dictionary.class);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (Integer.MIN_VALUE == getVersion(ctx, dict.getLocale()))
                save(ctx, dict);
        }

        if (load(ctx, defLanguage)) {
            mIsInitialized = true;
        }

    }

    public void loadAsync(final Context ctx, final String lang) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String successAction;
                if (load(ctx, lang))
                    successAction = ACTION_LOAD_SUCCESSFUL;
                else
                    successAction = ACTION_LOAD_FAILED;
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(successAction));
            }
        }).start();
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Load the dictionary
     *
     * @param ctx         the context
     * @param lang        The language
     * @return false if reading the stored dictionary failed, true otherwise
     */
    public boolean load(Context ctx, String lang) {
        boolean retVal = false;
        try {
            File data = new File(ctx.getFilesDir(), String.format(FILE_LANGUAGE_TEMPLATE, lang));
            // A missing file leaves the current dictionary untouched and still counts as success.
            // Only an unreadable file or malformed JSON returns false.
            if (data.exists()) {
                Gson gson = new Gson();
                Dictionary dict = gson.fromJson(new FileReader(data), Dictionary.class);
                setDict(dict);
            }
            retVal = true;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JsonIOException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Sets the initial dictionary
     *
     * @param dict The dictionary
     */
    public void setDict(Dictionary dict) {
        // Null clears everything. Otherwise the words are replaced only when the locale differs or
        // the version is strictly newer. The same locale with an equal or older version is
        // ignored.
        if (dict == null) {
            mWords = null;
            mCurrentLocale = null;
            mCurrentVersion = 0;
        } else if (!TextUtils.equals(dict.getLocale(), mCurrentLocale)
                || mCurrentVersion < dict.getVersion()) {
            mWords = dict.getWords();
            mCurrentLocale = dict.getLocale();
            mCurrentVersion = dict.getVersion();
        }
    }

    public int getVersion(Context ctx, String dict) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Integer.MIN_VALUE means this locale was never saved; initialize relies on that.
        return prefs.getInt(getPreferenceKey(dict), Integer.MIN_VALUE);
    }

    private static String getPreferenceKey(String value) {
        // For example, locale "en" gives the key PREFIX + ".en".
        return PREFIX + "." + value;
    }

    /**
     * Saves a dictionary
     *
     * @param ctx       the context
     * @param dict      The dictionary to save
     * @return true if the dictionary was properly saved, false otherwise
     */
    public boolean save(Context ctx, Dictionary dict) {
        boolean retVal = false;
        try {
            File f = new File(ctx.getFilesDir(), String.format(FILE_LANGUAGE_TEMPLATE, dict.getLocale()));
            File dir = f.getParentFile();
            if (!dir.exists())
                dir.mkdirs();
            // Does nothing if the file exists; the FileOutputStream below truncates it anyway.
            f.createNewFile();
            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
            Gson gson = new Gson();

            gson.toJson(dict, Dictionary.class, jsonWriter);
            jsonWriter.close();
            // The version is recorded only after the JSON has been written and closed. A failed
            // write leaves no version, so the next initialize copies the resource again.
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(getPreferenceKey(dict.getLocale()), dict.getVersion());
            // commit writes synchronously, so the version is on disk before this returns true.
            editor.commit();
            retVal = true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Translate the given text
     *
     * @param key The key to translate
     * @return The translated text or the key if no key match was found
     */
    public String get(String key) {
        String retVal = null;
        if (mWords != null)
            retVal = mWords.get(key);
        if (retVal == null)
            retVal = key;
        return retVal;
    }

    /**
     * Translate the given resource key
     *
     * @param ctx The context used to grab the key's value
     * @param key The key resource id
     * @return The translated text or the original text if no key match was found
     */
    public String get(Context ctx, int key) {
        String retVal = null;
        if (mWords != null)
            retVal = mWords.get(ctx.getString(key));
        if (retVal == null)
            retVal = ctx.getString(key);
        return retVal;
    }

    /**
     * Translate the given resource key. This method works just like String.format.
     * Useful when the values contains (i.e %s)
     *
     * @param ctx    The context
     * @param key    the resource
     * @param format the format arguments
     * @return The formatted translated text or null if no key match was found
     */
    public String get(Context ctx, int key, Object... format) {
        String retVal = null;
        if (mWords != null)
            retVal = mWords.get(ctx.getString(key));
        // Unlike the other overloads, there is no fallback to the resource text. The format
        // arguments are applied only to a translated string.
        if (retVal != null)
            retVal = String.format(retVal, format);
        return retVal;
    }

    public int getVersion() {
        return mCurrentVersion;
    }

    public String getLanguage() {
        return mCurrentLocale;
    }

    public boolean isOverLoadedAndroidAttr() {
        return mOverLoadedAndroidAttr;
    }

    public void setOverLoadedAndroidAttr(boolean value) {
        mOverLoadedAndroidAttr = value;
    }
}
