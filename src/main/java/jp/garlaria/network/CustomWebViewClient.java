/*
 * Routes WebView navigation by checking each link's scheme first, then its host. A match is handed
 * to another app or activity and returns true, so the WebView does not load it; anything left over
 * returns false and the WebView loads it. Before falling through, it blocks the load when the
 * device is offline and shows a network alert. A page-level load error stops loading once, shows a
 * timeout alert and sends the description and URL to analytics. Certificate errors cancel the
 * load. The context must be a MainActivity, because alerts and the progress dialog are reached
 * through that cast.
 */
package jp.garlaria.network;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

import jp.garlaria.R;
import jp.garlaria.activityes.MainActivity;
import jp.garlaria.activityes.SchemeActivity;
import jp.garlaria.application.AnalyticsApplication;
import jp.garlaria.utils.NetUtils;

public class CustomWebViewClient extends WebViewClient {
    /**
     * Used to start activities and, cast to MainActivity, to show alerts and dismiss progress; it
     * is held for the client's whole life.
     */
    private Context mContext;
    /**
     * Set on the first page load error so later errors don't stack more alerts. This class never
     * clears it.
     */
    protected boolean mIsFailure;

    public CustomWebViewClient(Context context) {
        super();
        mContext = context;
        mIsFailure = false;
    }

    /**
     * Older string-based callback; the URL is parsed so both overloads share handleUri and behave
     * the same.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        return handleUri(uri);
    }

    /**
     * Newer request-based callback; it forwards the request's URI to the same routing as the
     * string overload.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        return handleUri(uri);
    }

    /**
     * The checks run in a fixed order and the first match wins: schemes, then hosts, then the
     * app's own scheme, then connectivity. Returning true means the URL was consumed here. For
     * example, an https link whose host is maps.google.com returns true after the maps app starts,
     * while an https link to any other host returns false when the device is online.
     */
    private boolean handleUri(Uri uri) {
        String host = uri.getHost();
        String scheme = uri.getScheme();

        //電話をかける
        if (scheme.equals("tel")) {
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call.
            mContext.startActivity(new Intent(Intent.ACTION_DIAL, uri));
            return true;
        }
        //メールを送る
        if (scheme.equals("mailto")) {
            mContext.startActivity(new Intent(Intent.ACTION_SENDTO, uri));
            return true;
        }
        //NaviCon
        if (scheme.equals("navicon")) {
            // If no installed app handles this scheme, the store listing is opened instead.
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                // アプリが無い場合はGoogleプレイストアを開く
                Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.co.denso.navicon.view"));
                mContext.startActivity(playStoreIntent);
            }
            return true;
        }
        if(scheme.equals("intent")){
            try{
                // An intent: URI becomes a full Intent, which may name any component;
                // restrictToBrowsable strips that before launch. A parse failure or a missing
                // handler is swallowed, and true is still returned, so the WebView never tries to
                // load the raw URI.
                Intent i = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                restrictToBrowsable(i);
                mContext.startActivity(i);
            }catch (ActivityNotFoundException | URISyntaxException ignored) {}
            return true;
        }

        if(scheme.equals("market")){
            try{
                // market: links go through the same parse-and-restrict path as intent: links.
                Intent i = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                restrictToBrowsable(i);
                mContext.startActivity(i);
            }catch (ActivityNotFoundException | URISyntaxException ignored) {}
            return true;
        }

        //マップアプリを表示
        if ("maps.google.com".equals(host)) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                intent.setData(uri);
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                mContext.startActivity(playStoreIntent);
            }
            return true;
        }
        //twitterを開く
        if ("twitter.com".equals(host)) {
            // A generic VIEW intent, so the system picks whichever handler is registered for the
            // link.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        // Links in the app's own scheme, read from a string resource, go to SchemeActivity with
        // the full URI in the "uri" extra.
        if (scheme.equals(mContext.getString(R.string.app_scheme))) {
            Intent intent = new Intent(mContext, SchemeActivity.class);
            intent.putExtra("uri", uri.toString());
            mContext.startActivity(intent);
            return true;
        }
        // Reached only for links nothing above claimed. When offline, returning true cancels the
        // load, and the user sees a network alert instead of a WebView error page.
        if (!NetUtils.isOnline(mContext)) {
            ((MainActivity)mContext).dismissProgress();
            ((MainActivity)mContext).showAlertOK(mContext.getString(R.string.alert_title_network_error), mContext.getString(R.string.alert_message_network_error));
            return true;
        }

        return false;
    }

    /**
     * Adds the browsable category and clears the explicit component and selector, so the intent
     * can resolve only to activities that declare they can be opened from a browser.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        // Only the first failure of a page itself, not of an image or script on it, stops loading
        // and alerts.
        if (mIsFailure || !request.isForMainFrame()) return;

        // Set before the alert, so any later errors are dropped by the check above.
        mIsFailure = true;
        view.stopLoading();
        ((MainActivity)mContext).dismissProgress();
        ((MainActivity)mContext).showAlertOK(mContext.getString(R.string.alert_title_timeout_error), mContext.getString(R.string.alert_message_timeout_error));

        // Fallback text, so the log and the analytics event always get a non-null description.
        String errorDescription = "No description";
        if(error.getDescription() != null) {
            errorDescription = error.getDescription().toString();
        }
        Log.e("WebViewError", "Error description: " + errorDescription);
        // Sends the description, the failed URL and the current page title to analytics under the
        // NETWORK_ERROR tag.
        AnalyticsApplication.sendGA4CustomDebugLog(mContext, "NETWORK_ERROR", AnalyticsApplication.getLogLocation(), errorDescription, request.getUrl().toString(), view.getTitle());
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        // Cancelling the handler means pages with certificate errors never load; the null check
        // only guards the cancel call.
        super.onReceivedSslError(webView, handler, error);

        if (handler != null) {
            handler.cancel();
        }
    }
}
