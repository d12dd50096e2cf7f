package com.welmeria.app.model;

/**
 * The group joined through an invitation.
 */
public class ResponseQR {
    private Group group;

    public Group getGroup() {
        return group;
    }
}
