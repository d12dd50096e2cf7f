package com.welmeria.app.model;

/**
 * One invitee, by e-mail, of the list sent to a group's attenders.
 */
public class UserInvite {
    private String user;

    public void setUser(String user) {
        this.user = user;
    }
}
