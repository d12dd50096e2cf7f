package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * The message created, as the server lists messages; its image is the message's media.
 */
public class ResponseCrearMessage {
    private String hash;
    private String regDate;
    private String text;
    @SerializedName("media") private Media image;
    private User user;

    public String getHash() {
        return hash;
    }

    public String getRegDate() {
        return regDate;
    }

    public String getText() {
        return text;
    }

    public Media getImage() {
        return image;
    }

    public User getUser() {
        return user;
    }
}
