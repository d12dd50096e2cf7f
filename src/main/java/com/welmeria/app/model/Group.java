package com.welmeria.app.model;

/**
 * A group as search results and invitations name it.
 */
public class Group {
    private String hash;
    private String name;

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }
}
