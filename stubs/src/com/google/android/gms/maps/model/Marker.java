// Stand-in for Google's map SDK (not served here): a marker on the map.
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    /**
     * The SDK's Marker has no icon getter.
     */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }
}
