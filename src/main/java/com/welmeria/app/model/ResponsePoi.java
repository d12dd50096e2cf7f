package com.welmeria.app.model;

import java.util.List;

/**
 * A list of POIs.
 */
public class ResponsePoi {
    private List<Poi> pois;

    public List<Poi> getPois() {
        return pois;
    }
}
