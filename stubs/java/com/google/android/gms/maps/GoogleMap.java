/*
 * Stand-in for Google Maps (com.google.android.gms.maps): the map is drawn by Google Play
 * services, which no device here has. This map keeps its markers, camera, type and listeners; a
 * run reads them, and fires a click, a long click, a marker click or an info-window click as a
 * touch would.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View mView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnMapClickListener mMapClickListener;
    private OnMapLongClickListener mMapLongClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private Marker mInfoWindowMarker;
    private View mInfoWindow;

    GoogleMap(View view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Takes target and zoom exactly as given, with no clamping, whereas the library holds zoom
     * within the map's supported range.
     */
    public void moveCamera(CameraUpdate update) {
        mTarget = update.target;
        if (update.zoom != null) {
            mZoom = update.zoom;
        }
    }

    /**
     * Moves the camera at once, unlike the library, which animates the move over a short time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(mTarget, mZoom, mView.getWidth(), mView.getHeight());
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    /**
     * Only records the flag, whereas the library throws SecurityException without location
     * permission and draws the user's position.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    // What a run reads and does, as the user sees and touches the map.

    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public LatLng getCameraTarget() {
        return mTarget;
    }

    public float getZoom() {
        return mZoom;
    }

    public int getMapType() {
        return mMapType;
    }

    /**
     * The view shown in the open info window, or null.
     */
    public View getInfoWindow() {
        return mInfoWindow;
    }

    public void click(LatLng latLng) {
        if (mInfoWindowMarker != null) {
            mInfoWindowMarker.hideInfoWindow();
        }
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(latLng);
        }
    }

    public void longClick(LatLng latLng) {
        if (mMapLongClickListener != null) {
            mMapLongClickListener.onMapLongClick(latLng);
        }
    }

    /**
     * Unless the listener takes the click, the map centres the marker and opens its info window.
     */
    public void clickMarker(Marker marker) {
        if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    public void clickInfoWindow() {
        if (mInfoWindowMarker != null && mInfoWindowClickListener != null) {
            mInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
        }
    }

    // Used by Marker, which lies in another package.

    public void remove(Marker marker) {
        mMarkers.remove(marker);
        if (marker == mInfoWindowMarker) {
            hideInfoWindow(marker);
        }
    }

    /**
     * If neither adapter method gives a view, the window view stays null, where the library would
     * show its default window with title and snippet.
     */
    public void showInfoWindow(Marker marker) {
        View view = null;
        if (mInfoWindowAdapter != null) {
            view = mInfoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        mInfoWindowMarker = marker;
        mInfoWindow = view;
    }

    public void hideInfoWindow(Marker marker) {
        if (marker == mInfoWindowMarker) {
            mInfoWindowMarker = null;
            mInfoWindow = null;
        }
    }

    public boolean isInfoWindowShown(Marker marker) {
        return marker == mInfoWindowMarker;
    }
}
