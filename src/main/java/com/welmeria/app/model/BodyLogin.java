package com.welmeria.app.model;

/**
 * E-mail and password, with the device language and push token, to register or log in; the
 * e-mail alone for a forgotten password.
 */
public class BodyLogin {
    private final String email;
    private final String password;
    private final String language;
    private final String pushToken;

    public BodyLogin(String email, String password, String language, String pushToken) {
        this.email = email;
        this.password = password;
        this.language = language;
        this.pushToken = pushToken;
    }
}
