// Stand-in for the Google Maps SDK's com.google.android.gms.maps.UiSettings: the map's control
// settings, only kept; the real SDK needs Google Play services, so its maps never become ready here.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
