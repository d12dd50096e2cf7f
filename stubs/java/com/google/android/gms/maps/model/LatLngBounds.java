/* Stand-in for Google Maps (com.google.android.gms.maps.model): an area; the code only declares one. */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
}
