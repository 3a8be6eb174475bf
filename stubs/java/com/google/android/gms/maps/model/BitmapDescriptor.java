// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.BitmapDescriptor: a marker
// icon; the real SDK needs Google Play services, so its maps never become ready here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
