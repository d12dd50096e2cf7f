/* Stand-in for Google Maps (com.google.android.gms.maps): the map is drawn by Google Play services, which no device here has. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
