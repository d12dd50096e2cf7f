package com.welmeria.app.model;

import java.util.ArrayList;

/**
 * The invitees of a group wrapped in one object.
 */
public class BodyUsersGroup {
    private ArrayList<UserInvite> users;

    public void setUsers(ArrayList<UserInvite> users) {
        this.users = users;
    }
}
