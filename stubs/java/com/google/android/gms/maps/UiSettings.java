/* Stand-in for Google Maps (com.google.android.gms.maps): the map's controls, kept as set. */
package com.google.android.gms.maps;

/**
 * Only stores the flags; no controls are drawn, and none are readable publicly.
 */
public final class UiSettings {
    boolean zoomControls = true;
    boolean compass = true;
    boolean myLocationButton = true;
    boolean mapToolbar = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }
}
