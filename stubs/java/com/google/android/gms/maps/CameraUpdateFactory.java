// Stand-in for the Google Maps SDK's com.google.android.gms.maps.CameraUpdateFactory; the real SDK
// needs Google Play services, so its maps never become ready here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
