package jp.garlaria.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Wraps the MapView so that touches on the shown info window reach the views inside it, such as
 * the close button in layout_map_info_window. A touch that starts inside the window is offered to
 * the window first, and the rest of that gesture follows it; any other touch goes to the map.
 */
public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap mMap;
    /**
     * Distance from the marker's position up to the bottom of its info window, in pixels.
     */
    private int mBottomOffsetPixels;
    private Marker mMarker;
    private View mInfoWindow;
    private boolean mInfoWindowTouched;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(GoogleMap map, int bottomOffsetPixels) {
        mMap = map;
        mBottomOffsetPixels = bottomOffsetPixels;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        mMarker = marker;
        mInfoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mMarker != null && mMarker.isInfoWindowShown() && mInfoWindow != null) {
            MotionEvent copy = MotionEvent.obtain(ev);
            boolean consumed = false;
            if (offsetToInfoWindow(copy)) {
                if (action == MotionEvent.ACTION_DOWN) {
                    mInfoWindowTouched = isInsideInfoWindow(copy) && mInfoWindow.dispatchTouchEvent(copy);
                    consumed = mInfoWindowTouched;
                } else if (mInfoWindowTouched) {
                    mInfoWindow.dispatchTouchEvent(copy);
                    consumed = true;
                }
            }
            copy.recycle();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mInfoWindowTouched = false;
            }
            if (consumed) {
                return true;
            }
        } else {
            mInfoWindowTouched = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Moves the event from this layout's coordinates into the info window's. A window laid out
     * on screen is placed by its location; one the map only draws sits above the marker, centred,
     * its bottom mBottomOffsetPixels above the marker's position. Returns false if neither is
     * known.
     */
    private boolean offsetToInfoWindow(MotionEvent event) {
        if (mInfoWindow.isAttachedToWindow()) {
            int[] own = new int[2];
            int[] window = new int[2];
            getLocationOnScreen(own);
            mInfoWindow.getLocationOnScreen(window);
            event.offsetLocation(own[0] - window[0], own[1] - window[1]);
            return true;
        }
        if (mMap == null) {
            return false;
        }
        Point point = mMap.getProjection().toScreenLocation(mMarker.getPosition());
        event.offsetLocation(-point.x + mInfoWindow.getWidth() / 2f,
                -point.y + mInfoWindow.getHeight() + mBottomOffsetPixels);
        return true;
    }

    private boolean isInsideInfoWindow(MotionEvent event) {
        return event.getX() >= 0 && event.getX() < mInfoWindow.getWidth()
                && event.getY() >= 0 && event.getY() < mInfoWindow.getHeight();
    }
}
