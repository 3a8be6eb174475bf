// Stand-in for the i-mobile ad SDK's jp.co.imobile.sdkads.android.ImobileSdkAd: puts a plain
// grey "広告" placeholder view where an inline ad would go; the real SDK is not served.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public final class ImobileSdkAd {

    private static final String AD_TAG = "ad";
    private static final Set<String> REGISTERED_SPOTS = new HashSet<>();
    private static final Set<String> STARTED_SPOTS = new HashSet<>();

    private ImobileSdkAd() {
    }

    public static synchronized void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
        REGISTERED_SPOTS.add(spotId);
    }

    public static synchronized void start(String spotId) {
        if (REGISTERED_SPOTS.contains(spotId)) {
            STARTED_SPOTS.add(spotId);
        }
    }

    /**
     * Puts a 50 dp high placeholder into layout, replacing one shown before; a spot not
     * registered and started shows nothing.
     */
    public static synchronized void showAd(Activity activity, String spotId, ViewGroup layout, boolean sizeAdjust) {
        if (!STARTED_SPOTS.contains(spotId)) {
            return;
        }
        TextView old = layout.findViewWithTag(AD_TAG);
        if (old != null) {
            layout.removeView(old);
        }
        TextView ad = new TextView(activity);
        ad.setText("広告");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.GRAY);
        ad.setTag(AD_TAG);
        ad.setContentDescription(AD_TAG);
        int height = Math.round(50 * activity.getResources().getDisplayMetrics().density);
        layout.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }
}
