package com.welmeria.app.model;

/**
 * A sign-in provider's identity (provider "facebook", its user id and access token), to register
 * or log in.
 */
public class BodyLoginFb {
    private final String provider;
    private final String uid;
    private final String accessToken;
    private final String pushToken;

    public BodyLoginFb(String provider, String uid, String accessToken, String pushToken) {
        this.provider = provider;
        this.uid = uid;
        this.accessToken = accessToken;
        this.pushToken = pushToken;
    }
}
