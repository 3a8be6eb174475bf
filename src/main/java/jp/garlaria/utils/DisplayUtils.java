/*
 * Reads the default display's size in pixels through the WindowManager system service.
 */
package jp.garlaria.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayUtils {

    /**
     * The display size in pixels.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getSize writes into the Point it is given, so a new one is made on every call.
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }
}
