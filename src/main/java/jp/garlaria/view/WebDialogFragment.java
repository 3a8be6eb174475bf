/*
 * Shows the web page whose URL newInstance stores in the fragment arguments, in a full-screen,
 * untitled dialog with JavaScript and DOM storage enabled. onCreate sets the style, onViewCreated
 * wires the close button and loads the stored URL, onStart stretches the window to the whole
 * screen, and onDestroyView releases the WebView.
 */
package jp.garlaria.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import jp.garlaria.R;

/**
 * Full-screen modal web page opened from the drawer and the popup. Links stay inside its own
 * WebView, and the close button dismisses it.
 */
public class WebDialogFragment extends DialogFragment {

    private static final String URL_PARAM = "url";

    /**
     * Kept in a field only so that onDestroyView can destroy the same WebView that onViewCreated
     * set up.
     */
    private WebView mWebView;

    /**
     * The fragment manager needs a public no-argument constructor to recreate the fragment, which
     * is why the URL travels in the arguments.
     */
    public WebDialogFragment() {
    }

    public static WebDialogFragment newInstance(String url, int pageId) {
        WebDialogFragment fragment = new WebDialogFragment();
        Bundle args = new Bundle();
        args.putString(URL_PARAM, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is built; set later, it would not apply
        // to the already created window.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.modal_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mWebView = view.findViewById(R.id.modal_web_view);
        // A plain client keeps every link inside this WebView instead of opening a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // requireArguments throws IllegalStateException when no arguments were set, so the
        // fragment must be created through newInstance.
        mWebView.loadUrl(requireArguments().getString(URL_PARAM));
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // The dialog window exists only once the dialog has started, so the full-screen size
            // is applied here and not in onCreate.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.destroy();
            // Nulling the field makes a second onDestroyView call skip the destroy.
            mWebView = null;
        }
        super.onDestroyView();
    }
}
