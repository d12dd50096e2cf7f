package com.welmeria.app.model;

/**
 * Creates a group, or renames one.
 */
public class BodyCreateGroup {
    private final String name;

    public BodyCreateGroup(String name) {
        this.name = name;
    }
}
