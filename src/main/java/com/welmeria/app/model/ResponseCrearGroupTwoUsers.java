package com.welmeria.app.model;

/**
 * The private group created between two users.
 */
public class ResponseCrearGroupTwoUsers {
    private String hash;
    private String name;

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }
}
