// Plain stand-in for the Google Maps Android API, written for this project from its callers. It draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private OnInfoWindowClickListener infoWindowClickListener;
    private CameraUpdate lastCameraUpdate;

    GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle(), options.getSnippet(), options.getIcon());
        markers.add(marker);
        return marker;
    }

    public final void moveCamera(CameraUpdate update) {
        lastCameraUpdate = update;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    // Stand-in extras, for tests.

    /** Markers added so far, in order. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return infoWindowClickListener;
    }

    /** The last update passed to moveCamera, or null. */
    public CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }

    /** Bounds of the last camera update, or null. */
    public LatLngBounds getLastCameraBounds() {
        return lastCameraUpdate == null ? null : lastCameraUpdate.getBounds();
    }

    /** Calls the info-window listener for the marker, as a tap on its info window would. */
    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
