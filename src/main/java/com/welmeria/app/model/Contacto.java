package com.welmeria.app.model;

import android.database.Cursor;

/**
 * A contact's e-mail row, read from a cursor with the columns _id, display_name and data1.
 */
public class Contacto {
    private long id;
    private String email;

    public static Contacto fromCursor(Cursor cursor) {
        Contacto c = new Contacto();
        c.id = cursor.getLong(cursor.getColumnIndex("_id"));
        c.email = cursor.getString(cursor.getColumnIndex("data1"));
        return c;
    }

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
