// Stand-in for the Google Maps SDK's com.google.android.gms.maps.CameraUpdate: a camera move; the
// real SDK needs Google Play services, so its maps never become ready here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
