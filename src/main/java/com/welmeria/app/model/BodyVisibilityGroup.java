package com.welmeria.app.model;

/**
 * A member's flags in a group, as "true"/"false": shown on the map, and visible to the others.
 */
public class BodyVisibilityGroup {
    private final String showMap;
    private final String visible;

    public BodyVisibilityGroup(String showMap, String visible) {
        this.showMap = showMap;
        this.visible = visible;
    }
}
