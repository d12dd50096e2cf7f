package com.welmeria.app.model;

/**
 * Asks for an API key for this device.
 */
public class BodyCrearApi {
    private String unique;

    public void setUnique(String unique) {
        this.unique = unique;
    }
}
