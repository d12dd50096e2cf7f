package com.welmeria.app.model;

import java.io.Serializable;

/**
 * An uploaded image: its id (hash), the URL of the original and of its thumbnails.
 */
public class Media implements Serializable {
    private String hash;
    private String original;
    private Thumbnails thumbnails;

    public String getHash() {
        return hash;
    }

    public String getOriginal() {
        return original;
    }

    public Thumbnails getThumbnails() {
        return thumbnails;
    }
}
