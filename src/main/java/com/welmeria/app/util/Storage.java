/*
 * Wraps one private shared preferences file with typed get/put pairs, and each put writes through
 * an editor with apply(). Serializable and Parcelable values are turned into bytes and then into
 * one Base64 string, so both go through getString and putString, and a key holds whatever was put
 * last.
 */
package com.welmeria.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The app's key/value store (Common.getStorage()). It lives in shared preferences, so it is kept
 * across restarts and may be used from any thread. Objects are kept serialized: a read returns a
 * copy, and a change is kept only once it is put back.
 */
public class Storage {

    private static final String NAME = "welmeria_storage";

    private final SharedPreferences mPrefs;

    public Storage(Context context) {
        mPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return mPrefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long def) {
        return mPrefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    /**
     * The stored object, or def when there is none or it can no longer be read.
     */
    public Serializable getSerializable(String key, Serializable def) {
        String data = mPrefs.getString(key, null);
        if (data == null) {
            return def;
        }
        try {
            // NO_WRAP matches the encoding in putSerializable, which keeps the string on one line.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            return (Serializable) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return def;
        }
    }

    /**
     * A null value removes the key.
     */
    public void putSerializable(String key, Serializable value) {
        if (value == null) {
            remove(key);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the stream's buffered bytes; without it toByteArray could return an
            // incomplete object.
            out.close();
            putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            // A value that cannot be serialized, such as one holding a non-serializable field,
            // reaches the caller as an unchecked exception, and nothing is stored.
            throw new IllegalArgumentException("Cannot store " + key, e);
        }
    }

    public <T extends Parcelable> T getParcelable(String key, Class<T> cls, T def) {
        String data = mPrefs.getString(key, null);
        if (data == null) {
            return def;
        }
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so reading restarts from 0.
            parcel.setDataPosition(0);
            // The class's loader is needed to find the stored type by name; a stored object of
            // another type makes cast throw ClassCastException.
            return cls.cast(parcel.readParcelable(cls.getClassLoader()));
        } finally {
            // Returns the parcel to the pool whether reading returns or throws.
            parcel.recycle();
        }
    }

    public void putParcelable(String key, Parcelable value) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(value, 0);
            putString(key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
        } finally {
            parcel.recycle();
        }
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }

    public void clear() {
        mPrefs.edit().clear().apply();
    }
}
