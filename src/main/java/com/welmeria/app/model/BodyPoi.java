package com.welmeria.app.model;

import java.util.ArrayList;

/**
 * Creates or edits a POI. group is a group hash or null, image an uploaded image id or null.
 */
public class BodyPoi {
    private final String description;
    private final String group;
    private final ArrayList<String> loc;
    private final String name;
    private final String street;
    private final String image;

    public BodyPoi(String description, String group, ArrayList<String> loc, String name, String street, String image) {
        this.description = description;
        this.group = group;
        this.loc = loc;
        this.name = name;
        this.street = street;
        this.image = image;
    }
}
