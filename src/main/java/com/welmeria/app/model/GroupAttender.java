package com.welmeria.app.model;

/**
 * A member of a group. hash is the membership's own hash; user is null while an invited e-mail
 * has no account yet.
 */
public class GroupAttender {
    private String hash;
    private User user;
    private String email;
    private boolean isAdmin;
    private boolean isVisible;
    private boolean isShowMap;
    private boolean isSystem;
    private boolean isChat;
    private Group group;

    public String getHash() {
        return hash;
    }

    public User getUser() {
        return user;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isShowMap() {
        return isShowMap;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public boolean isChat() {
        return isChat;
    }

    public Group getGroup() {
        return group;
    }
}
