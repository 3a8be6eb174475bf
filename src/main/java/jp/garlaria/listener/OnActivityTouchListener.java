/*
 * Callback contract for receiving raw touch events forwarded by an activity.
 */
package jp.garlaria.listener;

import android.view.MotionEvent;

public interface OnActivityTouchListener {
    public void getTouchCoordinates(MotionEvent ev);
}
