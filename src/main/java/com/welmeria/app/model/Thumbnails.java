package com.welmeria.app.model;

import java.io.Serializable;

/**
 * Smaller copies of an uploaded image, by URL.
 */
public class Thumbnails implements Serializable {
    private String medium;
    private String large;

    public String getMedium() {
        return medium;
    }

    public String getLarge() {
        return large;
    }
}
