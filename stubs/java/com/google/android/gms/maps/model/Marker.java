/* Stand-in for Google Maps (com.google.android.gms.maps.model): a marker on a GoogleMap. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap mMap;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    /**
     * Fixed at creation, since this marker has no setAlpha, which the library's marker has.
     */
    private final float mAlpha;
    private Object mTag;
    private boolean mVisible = true;

    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.position;
        mIcon = options.icon;
        mAlpha = options.alpha;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        mMap.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return mMap.isInfoWindowShown(this);
    }

    public void remove() {
        mVisible = false;
        mMap.remove(this);
    }
}
