// Stand-in for the Google Maps SDK's com.google.android.gms.maps.Projection: a linear projection
// around the camera (256 dp for 360 degrees at zoom 0, doubling with each zoom level); the real SDK
// needs Google Play services, so its maps never become ready here.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final LatLng center;
    private final float centerX;
    private final float centerY;
    private final double pixelsPerDegree;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.center = camera.target;
        this.centerX = width / 2f;
        this.centerY = height / 2f;
        this.pixelsPerDegree = 256 * density * Math.pow(2, camera.zoom) / 360;
    }

    public Point toScreenLocation(LatLng location) {
        int x = (int) Math.round(centerX + (location.longitude - center.longitude) * pixelsPerDegree);
        int y = (int) Math.round(centerY - (location.latitude - center.latitude) * pixelsPerDegree);
        return new Point(x, y);
    }
}
