// Stand-in for Google's map SDK (not served here): the map's controls.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Starts false; the SDK's default is true.
     */
    private boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
