package com.welmeria.app.model;

/**
 * A session: the access token (encode) and the user.
 */
public class ResponseLogin {
    private String encode;
    private User user;

    public String getEncode() {
        return encode;
    }

    public User getUser() {
        return user;
    }
}
