// Stand-in for Google Play services' Maps API (not served in a usable version; needs Play services): keeps what it is given, draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
