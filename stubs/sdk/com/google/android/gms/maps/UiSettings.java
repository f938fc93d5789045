// Stand-in for Google Play services' Maps API (not served in a usable version; needs Play services): keeps what it is given, draws nothing.
package com.google.android.gms.maps;

/** The map's controls and gestures; with nothing drawn, the settings change nothing. */
public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
