package com.welmeria.app.activity;

/**
 * The map destination of FlowController: the main screen, which opens on the map. MapFragment
 * needs it as its host.
 */
public class MapActivity extends MainActivity {
}
