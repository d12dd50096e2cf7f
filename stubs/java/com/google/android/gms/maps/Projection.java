/*
 * Stand-in for Google Maps (com.google.android.gms.maps): converts between positions and points
 * of the map's view, with the Web Mercator projection of 256-pixel tiles at the camera's zoom.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng mTarget;
    private final double mScale;
    private final int mWidth;
    private final int mHeight;

    Projection(LatLng target, float zoom, int width, int height) {
        mTarget = target;
        mScale = 256 * Math.pow(2, zoom);
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) - x(mTarget.longitude) + mWidth / 2.0),
                (int) Math.round(y(location.latitude) - y(mTarget.latitude) + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - mWidth / 2.0 + x(mTarget.longitude);
        double y = point.y - mHeight / 2.0 + y(mTarget.latitude);
        double lng = x / mScale * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / mScale))));
        // A longitude beyond ±180 is kept as computed, because this LatLng does not wrap it as the
        // library's does.
        return new LatLng(lat, lng);
    }

    private double x(double longitude) {
        return (longitude + 180) / 360 * mScale;
    }

    private double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mScale;
    }
}
