// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.BitmapDescriptorFactory:
// makes marker icons; the real SDK needs Google Play services, so its maps never become ready here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
