/*
 * Carries a chat reply and hands back its message list unchanged.
 */
package com.welmeria.app.model;

import java.util.List;

/**
 * A group's chat messages.
 */
public class ResponseChat {
    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }
}
