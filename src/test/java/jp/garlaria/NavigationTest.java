/*
 * Checks how MainActivity moves between pages under Robolectric: bottom tabs, page names sent in
 * new intents, scheme links relayed by SchemeActivity, and how the web view client routes links
 * and handles errors. Every test starts through start, which also dismisses the boot popup.
 * pageUrl then waits until the wanted BaseWebViewFragment has loaded a URL. The fields activity,
 * web and client are filled by openTop and shared by route and the two web view client tests.
 * Started activities queue up on the shadow, so drain empties the queue before checks that expect
 * a particular next intent or none.
 */
package jp.garlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Proxy;
import java.time.Duration;

import jp.garlaria.activityes.MainActivity;
import jp.garlaria.activityes.SchemeActivity;
import jp.garlaria.consts.PageType;
import jp.garlaria.consts.WebUrlConst;
import jp.garlaria.fragments.BaseWebViewFragment;
import jp.garlaria.fragments.MemoListFragment;
import jp.garlaria.fragments.StoreSearchFragment;
import jp.garlaria.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

public class NavigationTest extends AppTestBase {

    /**
     * Set only by openTop; tests that don't call it work with locals instead.
     */
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    /**
     * Prefix of the URLs the app keeps inside its web view, as the last check of the routing test
     * shows.
     */
    private static final String S = WebUrlConst.SERVER_URL;
    /**
     * Expected both for a main-frame timeout error and for a page load that runs past 15 s.
     */
    private static final String TIMEOUT = "サーバーとの通信に失敗しました。しばらく時間をおいて再度お試しください。";

    @Test
    public void tabsOpenTheirPagesWithTheirToolbars() {
        MainActivity a = start().get();
        // The stored app id is appended to the coupon and card page URLs.
        String appId = SharedPreferencesUtils.loadAppIDSP(a);
        View ad = a.findViewById(R.id.rl_ad);
        // On the top page the ad area becomes visible, and the toolbar shows its title image.
        waitFor(() -> ad.getVisibility() == View.VISIBLE);
        assertNotNull("i-mobile placeholder", ad.findViewWithTag("ad"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_title_image_view).getVisibility());

        // The coupon tab swaps the title image for a text title and hides the ad area.
        tab(a, 1);
        assertEquals(PageType.COUPON.getUrl() + appId, pageUrl(a, PageType.COUPON));
        TextView title = a.findViewById(R.id.toolbar_title_text_view);
        assertEquals("会員クーポン", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.GONE, ad.getVisibility());

        // Location permissions are granted before tab 2 is selected, so the store search page
        // opens with them already held.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        tab(a, 2);
        waitFor(() -> visibleFragment(a) instanceof StoreSearchFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_detail_button).getVisibility());

        tab(a, 3);
        assertEquals(PageType.CARD.getUrl() + appId, pageUrl(a, PageType.CARD));

        tab(a, 4);
        waitFor(() -> visibleFragment(a) instanceof MemoListFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.memo_add_button).getVisibility());
    }

    @Test
    public void adAreaStaysHiddenWhenTheServerSaysSo() {
        // The stub server answers the ad info request with ad_visible set to 0.
        StubServer.set("ad_visible", "0");
        MainActivity a = start().get();
        // The check waits for the ad info request to reach the server and for the top page to
        // load, so the hidden state is seen after the app had its answer.
        waitFor(() -> !StubServer.requests("/api/getAdInfo").isEmpty() && pageUrl(a, PageType.TOP) != null);
        assertEquals(View.GONE, a.findViewById(R.id.rl_ad).getVisibility());
    }

    @Test
    public void backAndForwardWalkWebHistoryThenBackStackThenAskToExit() {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        pageUrl(a, PageType.TOP);
        WebView top = web(a);
        WebViewClient client = shadowOf(top).getWebViewClient();
        // Two history entries are pushed, and onPageFinished is called by hand, since that is when
        // the client refreshes the toolbar. With history to go back to, the back button replaces
        // the drawer toggle.
        shadowOf(top).pushEntryToHistory(S + "a.html");
        shadowOf(top).pushEntryToHistory(S + "b.html");
        client.onPageFinished(top, S + "b.html");
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawer_back_button).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.toggle_button).getVisibility());

        // The drawer back button steps back within the web history before it leaves the page.
        a.findViewById(R.id.drawer_back_button).performClick();
        assertEquals(S + "a.html", top.getUrl());
        client.onPageFinished(top, S + "a.html");
        assertEquals(View.VISIBLE, a.findViewById(R.id.webview_forward_button).getVisibility());
        a.findViewById(R.id.webview_forward_button).performClick();
        assertEquals(S + "b.html", top.getUrl());
        // The back key also steps back within the web history first.
        backKey(a);
        assertEquals(S + "a.html", top.getUrl());

        // A food order page shows the order history button, which loads the history in that page.
        c.newIntent(new Intent().putExtra("page", "food"));
        pageUrl(a, PageType.FOOD);
        View history = a.findViewById(R.id.cart_history_button);
        assertEquals(View.VISIBLE, history.getVisibility());
        history.performClick();
        assertEquals(WebUrlConst.FOOD_HISTORY_URL, shadowOf(web(a)).getLastLoadedUrl());

        // With no earlier entry in its own history, the food page is popped and the top page
        // returns with an empty back stack.
        a.findViewById(R.id.drawer_back_button).performClick();
        pageUrl(a, PageType.TOP);
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());

        c.newIntent(new Intent().putExtra("page", "game"));
        pageUrl(a, PageType.GAME);
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a volume key leaves the page", 1, a.getSupportFragmentManager().getBackStackEntryCount());
        // The back key leaves the game page, and the back stack is empty again.
        backKey(a);
        pageUrl(a, PageType.TOP);
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());

        // On the top page with nothing left to pop, the back key asks whether to exit, and
        // confirming finishes the activity.
        backKey(a);
        assertEquals("アプリを終了しますか？", dialogMessage());
        clickOk();
        assertTrue(a.isFinishing());
    }

    @Test
    public void webViewClientSendsLinksToTheirApps() {
        openTop();
        // Intents started while booting are cleared so that route reads only the intent of the URL
        // under test.
        drain(activity);

        // tel links start the dialer and mailto links start a send-to intent.
        assertEquals(Intent.ACTION_DIAL, route("tel:0312345678").getAction());
        assertEquals(Intent.ACTION_SENDTO, route("mailto:info@garlaria.jp").getAction());
        // An intent: URI becomes an intent on its own scheme and path with the browsable category.
        // The component named in the URI does not carry over: the started intent has none.
        Intent intent = route("intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;component=com.evil/.Steal;end");
        assertEquals("zxing://scan/", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
        Intent market = route("market://details?id=jp.garlaria");
        assertEquals("market://details?id=jp.garlaria", market.getDataString());
        assertTrue(market.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Map links go to the maps app package with the URL unchanged; other outside https links
        // are started as plain views.
        Intent maps = route("https://maps.google.com/maps?q=35.7,139.7");
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        assertEquals("https://maps.google.com/maps?q=35.7,139.7", maps.getDataString());
        assertEquals("https://twitter.com/garlaria", route("https://twitter.com/garlaria").getDataString());
        // The app's own scheme goes to SchemeActivity, with the raw link in the uri extra.
        Intent scheme = route("garlaria://movepage?page=coupon");
        assertEquals(SchemeActivity.class.getName(), scheme.getComponent().getClassName());
        assertEquals("garlaria://movepage?page=coupon", scheme.getStringExtra("uri"));

        // Pages on the app's server return false so the web view loads them itself, and nothing is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, S + "campaign.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webViewErrorsShowOneAlertAndLoadsTimeOutAfter15Seconds() {
        openTop();

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With the network reported as disconnected, the client blocks the load and shows the
        // network alert instead.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertTrue(client.shouldOverrideUrlLoading(web, S + "campaign.html"));
        assertEquals("ネットワークに接続できません。通信環境をご確認のうえ、再度お試しください。", dialogMessage());
        shadowOf(cm).setActiveNetworkInfo(online);

        // Builds a request by proxy: getUrl gives a page URL, every boolean method answers true
        // (isForMainFrame among them), and everything else answers null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(S + "x.html") : method.getReturnType() == boolean.class ? true : null);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
            public CharSequence getDescription() { return "timed out"; }
        };
        // Same proxy, but booleans answer false, so the failed request reads as a sub-resource (an
        // image) rather than the main frame.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(S + "x.png") : method.getReturnType() == boolean.class ? false : null);
        int shown = ShadowDialog.getShownDialogs().size();
        client.onReceivedError(web, image, error);
        assertEquals("no alert for a failed image", shown, ShadowDialog.getShownDialogs().size());
        // Two main-frame errors in a row raise a single alert, and it carries the timeout message.
        client.onReceivedError(web, request, error);
        client.onReceivedError(web, request, error);
        assertEquals(TIMEOUT, dialogMessage());
        assertEquals("one alert for two errors", shown + 1, ShadowDialog.getShownDialogs().size());
        clickOk();

        boolean[] cancelled = {false};
        // The SSL error is passed a null SslError; the client cancels, and proceeding would fail
        // the test.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed() { throw new AssertionError("proceeded"); }
        }, null);
        assertTrue(cancelled[0]);

        // A load that finishes within the limit leaves no timeout alert, even 16 s later.
        client.onPageStarted(web, S + "x.html", null);
        client.onPageFinished(web, S + "x.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNotEquals(TIMEOUT, dialogMessage());

        // A load that never finishes raises the alert at exactly 15 s: there is none after 14 s,
        // and it appears one second later.
        client.onPageStarted(web, S + "x.html", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNotEquals(TIMEOUT, dialogMessage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(TIMEOUT, dialogMessage());
    }

    @Test
    public void schemeLinksMovePagesAndShowUrls() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("garlaria://movepage?page=coupon"));
        // SchemeActivity turns a movepage link into a MainActivity intent whose page extra is the
        // link's page parameter.
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, link).setup().get();
        Intent main = shadowOf(scheme).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("coupon", main.getStringExtra("page"));

        ActivityController<MainActivity> c = start();
        // Delivering that intent to the running activity selects tab 1 and loads the coupon page.
        c.newIntent(main);
        MainActivity a = c.get();
        assertEquals(1, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
        pageUrl(a, PageType.COUPON);

        String url = S + "news.html?id=1&from=app";
        // The target URL travels encoded in the url parameter and comes out decoded, with its &
        // intact, as the data of a view intent.
        link = new Intent(Intent.ACTION_VIEW, Uri.parse("garlaria://showurl?url=" + Uri.encode(url)));
        scheme = Robolectric.buildActivity(SchemeActivity.class, link).setup().get();
        Intent view = shadowOf(scheme).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void pagesOpenByName() {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        pageUrl(a, PageType.TOP);
        String appId = SharedPreferencesUtils.loadAppIDSP(a);

        // A named page is pushed over the top page, giving one back stack entry.
        page(c, "food");
        assertEquals(PageType.FOOD.getUrl() + appId, pageUrl(a, PageType.FOOD));
        assertEquals("on top of TOP", 1, a.getSupportFragmentManager().getBackStackEntryCount());
        // food_tutorial opens the same food page with a tutorial flag appended to its URL.
        page(c, "food_tutorial");
        assertEquals(PageType.FOOD.getUrl() + appId + "&showTutorial=true", pageUrl(a, PageType.FOOD));
        for (PageType type : new PageType[]{PageType.GAME, PageType.POINT, PageType.DARTS, PageType.COLABO}) {
            page(c, type.getName());
            assertEquals(type.getUrl() + appId, pageUrl(a, type));
        }
        // favorite lands on the login error page, whose URL carries no app id.
        page(c, "favorite");
        assertEquals(PageType.LOGIN_ERROR.getUrl(), pageUrl(a, PageType.LOGIN_ERROR));

        drain(a);
        // contact leaves the app: it starts a view intent on the contact URL.
        page(c, "contact");
        Intent contact = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals(PageType.CONTACT.getUrl(), contact.getDataString());

        // howto opens a dialog fragment whose modal web view loads the HOETO URL with a fixed
        // suffix.
        page(c, "howto");
        waitFor(() -> dialog(a, "WebDialogFragment") != null && dialog(a, "WebDialogFragment").getDialog() != null);
        WebView modal = dialog(a, "WebDialogFragment").getDialog().findViewById(R.id.modal_web_view);
        assertEquals(PageType.HOETO.getUrl() + "3.7.2", shadowOf(modal).getLastLoadedUrl());

        drain(a);
        Fragment before = visibleFragment(a);
        int depth = a.getSupportFragmentManager().getBackStackEntryCount();
        // An unknown page name changes nothing: same visible fragment, same back stack depth, and
        // no started activity.
        page(c, "no_such_page");
        assertEquals(before, visibleFragment(a));
        assertEquals(depth, a.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Launches MainActivity and closes the boot popup as a user does.
     */
    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = launchMain();
        MainActivity a = c.get();
        // The boot popup is a DialogFragment tagged PopupFragment. Its negative button closes it,
        // and the wait lasts until the fragment is removed.
        waitFor(() -> dialog(a, "PopupFragment") != null && dialog(a, "PopupFragment").getDialog() != null);
        ((AlertDialog) dialog(a, "PopupFragment").getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> dialog(a, "PopupFragment") == null);
        return c;
    }

    /**
     * Returns null when no fragment with that tag has been added.
     */
    private static DialogFragment dialog(MainActivity a, String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void openTop() {
        // Fills the shared fields from the top page's web view once that page has loaded.
        activity = start().get();
        pageUrl(activity, PageType.TOP);
        web = web(activity);
        client = shadowOf(web).getWebViewClient();
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's effects, such as finishing the activity, take place.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drain(MainActivity a) {
        // Each call takes one intent off the started-activity queue, so the loop ends once the
        // queue is empty.
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
    }

    /**
     * Does not wait; callers follow with pageUrl or waitFor.
     */
    private static void tab(MainActivity a, int position) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(position).select();
    }

    private static void page(ActivityController<MainActivity> c, String name) {
        // Sends the name as the page extra to the running activity, then idles so the resulting
        // fragment change is applied.
        c.newIntent(new Intent().putExtra("page", name));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void backKey(MainActivity a) {
        // Goes through onKeyDown rather than onBackPressed; the idle applies any fragment pop it
        // causes.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView web(MainActivity a) {
        // Reads the web view of whichever fragment is visible now, so it follows page changes.
        return visibleFragment(a).getView().findViewById(R.id.web_view);
    }

    /**
     * Waits until the given page is shown and has loaded a URL, and returns that URL.
     */
    private static String pageUrl(MainActivity a, PageType page) {
        // A page counts as shown only when the visible fragment is a BaseWebViewFragment whose
        // mPage matches the wanted id and its web view has loaded some URL.
        waitFor(() -> visibleFragment(a) instanceof BaseWebViewFragment
                && ((BaseWebViewFragment) visibleFragment(a)).mPage == page.getId()
                && shadowOf(web(a)).getLastLoadedUrl() != null);
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    private Intent route(String url) {
        // A URL that is routed elsewhere must be taken over by the client (true); the intent it
        // started is the next one queued.
        assertTrue(url, client.shouldOverrideUrlLoading(web, url));
        return shadowOf(activity).getNextStartedActivity();
    }
}
