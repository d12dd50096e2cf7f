package com.welmeria.app.model;

/**
 * Creates the private group between the caller and one other user.
 */
public class BodyCreateGroupTwoUsers {
    private final String name;
    private final String user;

    public BodyCreateGroupTwoUsers(String name, String user) {
        this.name = name;
        this.user = user;
    }
}
