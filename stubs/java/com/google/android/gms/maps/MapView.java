// Stand-in for the Google Maps SDK's com.google.android.gms.maps.MapView: a plain coloured view
// holding one GoogleMap, whose shown info window is laid out as a child above its marker. The real
// SDK needs Google Play services, so its getMapAsync never calls back here.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private static final int LAND_COLOR = 0xFFE8E4DA;

    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View infoWindow;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(LAND_COLOR);
        map = new GoogleMap(this);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** Hands the map to the callback on the main thread, as soon as the main looper runs. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /** A destroyed map calls back no more. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Stand-in only: the map of this view, for tests. */
    public GoogleMap getMap() { return map; }

    /** Replaces the shown info window with window (null for none). */
    void setInfoWindow(View window) {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = window;
        if (window != null) {
            if (window.getParent() instanceof ViewGroup) {
                ((ViewGroup) window.getParent()).removeView(window);
            }
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Point anchor = map.getInfoWindowAnchor();
        if (infoWindow != null && anchor != null) {
            int width = infoWindow.getMeasuredWidth();
            int height = infoWindow.getMeasuredHeight();
            infoWindow.layout(anchor.x - width / 2, anchor.y - height, anchor.x - width / 2 + width, anchor.y);
        }
    }
}
