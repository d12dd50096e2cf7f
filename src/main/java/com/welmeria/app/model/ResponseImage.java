package com.welmeria.app.model;

/**
 * An uploaded image: its id, to send in a message or POI, and its thumbnails.
 */
public class ResponseImage {
    private String file;
    private Thumbnails thumbnails;

    public String getFile() {
        return file;
    }

    public Thumbnails getThumbnails() {
        return thumbnails;
    }
}
