package com.welmelio.connection.manager;

/**
 * Request headers known by name; toString gives the header as sent.
 */
public enum HeadersProperties {
    ContentType("Content-Type"),
    Accept("Accept");

    private final String mName;

    HeadersProperties(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
