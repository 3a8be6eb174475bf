/*
 * Callback through which a fragment reports itself with an action string.
 */
package jp.garlaria.listener;

import androidx.fragment.app.Fragment;

public interface OnCommonFragmentListener {
    void fragmentListener(Fragment fragment, String action);
}
