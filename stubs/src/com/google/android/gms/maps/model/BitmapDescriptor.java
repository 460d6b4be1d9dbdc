// Stand-in for Google's map SDK (not served here): a marker's image,
// by its drawable resource id.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    /**
     * The SDK's descriptor exposes no resource id.
     */
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
