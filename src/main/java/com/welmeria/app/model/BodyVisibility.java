package com.welmeria.app.model;

/**
 * Lets the given user see the caller.
 */
public class BodyVisibility {
    private final String user;

    public BodyVisibility(String user) {
        this.user = user;
    }
}
