package com.welmeria.app.push;

/**
 * The custom data of a push: its type ("logout", "email_confirmed", or a chat message), a text,
 * and for a chat message the message itself.
 */
public class MyPushMessage {
    private String type;
    private String text;
    private PushMessageData data;

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public PushMessageData getData() {
        return data;
    }
}
