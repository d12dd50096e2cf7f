package com.welmeria.app.model;

/**
 * The POI created or edited, as the server lists POIs.
 */
public class ResponseCrearPoi extends Poi {
}
