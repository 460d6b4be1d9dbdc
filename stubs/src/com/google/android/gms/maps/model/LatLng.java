// Stand-in for Google's map SDK (not served here): a point.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // No clamping, unlike the SDK's LatLng.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
