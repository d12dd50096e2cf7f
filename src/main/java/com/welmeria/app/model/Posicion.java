package com.welmeria.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A position with its date: sent in the positions upload, and read back as a user's last
 * position. Coordinates are strings, latitude first.
 */
public class Posicion implements Serializable {
    private List<String> coordinates;
    private String regDate;

    public Posicion() {
    }

    public Posicion(double latitude, double longitude, String regDate) {
        this.coordinates = new ArrayList<>(Arrays.asList(String.valueOf(latitude), String.valueOf(longitude)));
        this.regDate = regDate;
    }

    public List<String> getCoordinates() {
        return coordinates;
    }

    public String getRegDate() {
        return regDate;
    }
}
