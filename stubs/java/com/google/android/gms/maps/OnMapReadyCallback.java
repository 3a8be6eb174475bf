// Stand-in for the Google Maps SDK's com.google.android.gms.maps.OnMapReadyCallback; the real SDK
// needs Google Play services, so its maps never become ready here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
