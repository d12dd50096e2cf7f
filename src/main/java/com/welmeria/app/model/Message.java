package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A chat message, as the server lists it and the app caches it under "chat_" plus the group hash.
 * The JSON names are those of a pushed message (push.PushMessageData).
 */
public class Message implements Serializable {
    @SerializedName("hash") private String hash;
    @SerializedName("user") private User user;
    @SerializedName("group") private GroupMenu group;
    @SerializedName("regDate") private String regDate;
    @SerializedName("text") private String text;
    @SerializedName("imageUrl") private String imageUrl;
    @SerializedName("media") private Media media;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public GroupMenu getGroup() {
        return group;
    }

    public void setGroup(GroupMenu group) {
        this.group = group;
    }
}
