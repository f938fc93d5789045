// Stand-in for Google Play services' Maps API (not served in a usable version; needs Play services): keeps what it is given, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers and the camera (target and zoom) it is given so a screen's result can be read
 * back. Camera animations take effect at once. Map type, my-location and UI settings change
 * nothing, since nothing is drawn.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapLoadedCallback loadedCallback;
    private boolean isLoaded = false;

    GoogleMap() {
    }

    /** Called by MapFragment once its view is up; the callback runs once. */
    void loaded() {
        if (!isLoaded) {
            isLoaded = true;
            if (loadedCallback != null) {
                loadedCallback.onMapLoaded();
            }
        }
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (isLoaded && callback != null) {
            callback.onMapLoaded();
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        // Nothing is drawn, so no marker is ever clicked.
    }

    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
    }

    public void animateCamera(CameraUpdate update) {
        camera = update.apply(camera);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Read-back: the markers added and not removed, in the order added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }
}
