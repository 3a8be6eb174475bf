// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.LatLng: a latitude and
// longitude pair; the real SDK needs Google Play services, so its maps never become ready here.
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
