/*
 * Carries a members reply, and getUsers returns its attender list as read.
 */
package com.welmeria.app.model;

import java.util.List;

/**
 * A group's members.
 */
public class ResponseUsersGroup {
    private List<GroupAttender> users;

    public List<GroupAttender> getUsers() {
        return users;
    }
}
