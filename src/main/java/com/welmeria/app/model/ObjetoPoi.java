package com.welmeria.app.model;

/**
 * Anything drawn as a marker on the map: a user (type 0) or a point of interest (type 1).
 */
public interface ObjetoPoi {

    int TYPE_USER = 0;
    int TYPE_POI = 1;

    int type();

    /**
     * The name shown in the info window.
     */
    String name();

    /**
     * A user's last-position date, or a POI's description.
     */
    String extra1();

    /**
     * For a user, whether it is anonymous ("true"/"false"); anonymous users get no info window.
     */
    String extra3();

    /**
     * Latitude.
     */
    double xCoord();

    /**
     * Longitude.
     */
    double yCoord();
}
