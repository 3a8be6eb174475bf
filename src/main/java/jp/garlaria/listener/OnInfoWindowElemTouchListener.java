package jp.garlaria.listener;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a view inside a map info window (see MapWrapperLayout). It shows the pressed
 * background while the finger is down on the view, and a release inside the view is a click,
 * reported with the marker set by setMarker. A release outside, or a cancel, is no click.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

    private final View mView;
    private final Drawable mBgDrawableNormal;
    private final Drawable mBgDrawablePressed;
    private Marker mMarker;
    private boolean mPressed = false;

    public OnInfoWindowElemTouchListener(View view, Drawable bgDrawableNormal, Drawable bgDrawablePressed) {
        mView = view;
        mBgDrawableNormal = bgDrawableNormal;
        mBgDrawablePressed = bgDrawablePressed;
    }

    public void setMarker(Marker marker) {
        mMarker = marker;
    }

    /**
     * Returns false so the view's own touch handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean inside = event.getX() >= 0 && event.getX() <= mView.getWidth()
                && event.getY() >= 0 && event.getY() <= mView.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (inside) {
                    startPress();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (endPress() && inside) {
                    onClickConfirmed(mView, mMarker);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inside) {
                    endPress();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endPress();
                break;
            default:
                break;
        }
        return false;
    }

    private void startPress() {
        if (!mPressed) {
            mPressed = true;
            mView.setBackground(mBgDrawablePressed);
        }
    }

    /**
     * Restores the normal background. Returns whether the view was pressed.
     */
    private boolean endPress() {
        if (mPressed) {
            mPressed = false;
            mView.setBackground(mBgDrawableNormal);
            return true;
        }
        return false;
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
