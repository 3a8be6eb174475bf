/*
 * Soft keyboard helpers. One infers whether the keyboard is open from how far the visible window
 * frame falls short of the screen height. The others hide it, keep it hidden when the window
 * starts, or request it for an EditText after an optional delay posted on a Handler.
 */
package jp.garlaria.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

    private static final float KEYBOARD_DETECT_BOTTOM_THRESHOLD_DP = 100F;

    public static boolean isKeyboardShowing(View view) {
        Context context = view.getContext();
        if (context == null)
            return false;

        View rootView = view.getRootView();
        if (rootView == null)
            return false;

        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        int height = context.getResources().getDisplayMetrics().heightPixels;
        float diff = Math.abs(r.bottom - height);
        float density = context.getResources().getDisplayMetrics().density;

        // The gap in pixels is compared with 100 dp, e.g. at density 3 the threshold is 300 px, so
        // a 2400 px screen whose visible frame ends at 1500 reports true.
        return diff > KEYBOARD_DETECT_BOTTOM_THRESHOLD_DP * density;
    }

    /** Keyboard非表示 */
    public static void hide(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),0);
            // Focus is cleared as well, so the view no longer holds input focus once the keyboard
            // is gone.
            view.clearFocus();;
        }
    }

    /** Keyboard非表示 */
    public static void hide(Activity activity) {
        // getCurrentFocus may return null when nothing has focus, and the null check in hide then
        // makes this do nothing.
        hide(activity, activity.getCurrentFocus());
    }

    /** Keyboardを初期状態で非表示にする */
    public static void initHidden(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /** Keyboard表示 */
    public static void show(final Context context, final EditText edit) {
        // A zero delay still posts, so the request runs only after the current message on the
        // looper finishes.
        show(context, edit, 0);
    }

    /** Keyboard表示 */
    public static void show(final Context context, final EditText edit, int Millis) {
        final Runnable inputRunnable = new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(inputRunnable, Millis);
    }

}
