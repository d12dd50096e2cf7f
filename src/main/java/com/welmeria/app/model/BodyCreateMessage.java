package com.welmeria.app.model;

/**
 * A chat message: its text and/or the id of an uploaded image.
 */
public class BodyCreateMessage {
    private final String text;
    private final String image;

    public BodyCreateMessage(String text, String image) {
        this.text = text;
        this.image = image;
    }
}
