/*
 * Drives MainActivity under Robolectric against StubServer through signed-in and signed-out flows:
 * favourites, the cached member card, download links, drawer pages, logout, withdrawal and the QR
 * camera login. Every test first calls boot, which saves APP_ID, optionally binds it to a member
 * on the server, waits for the startup popup and login lookup, and closes the popup. The helpers
 * act on the UI and then idle the main looper, so that posted work has run before the next
 * assertion. Server requests are read back from StubServer to check what was sent, and
 * StubServer.fail or stop simulates failing replies.
 */
package jp.garlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jp.garlaria.activityes.MainActivity;
import jp.garlaria.activityes.SchemeActivity;
import jp.garlaria.consts.PageType;
import jp.garlaria.consts.WebUrlConst;
import jp.garlaria.fragments.BaseWebViewFragment;
import jp.garlaria.fragments.CacheMembersCardFragment;
import jp.garlaria.fragments.FavoriteFragment;
import jp.garlaria.utils.SharedPreferencesUtils;
import jp.garlaria.view.WebDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class AccountTest extends AppTestBase {
    /**
     * The app ID saved before every launch; StubServer.bind ties a member ID to it, which the
     * login lookup then returns.
     */
    private static final String APP_ID = "app-account-1";
    /**
     * The login lookup path: boot waits for a request to it when no member is bound, and tests
     * make it fail to check the error path.
     */
    private static final String LOGIN = "/apps/fetch_login_jiqoo.php";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Starts with three shops and deletes the first one after the confirmation, checking the IDs
     * sent to the server. Then it opens the new first row, which must load the shop detail page
     * for shop 9931235 with the user ID appended.
     */
    @Test
    public void favouritesOpenAShopAndDeleteAfterConfirmation() {
        boot("123456789012");
        RecyclerView list = openFavourites(3);
        assertEquals("ガルラリア 池袋東口店", text(list.getChildAt(0), R.id.store_name_text_view));

        list.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        waitFor(() -> "削除してよろしいですか？".equals(dialogMessage()));
        ok();
        // A count of 3 is two shops plus the footer, so one of the three shops is gone.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        Map<String, String> sent = StubServer.requests("/apps/favorite/destroy.php").get(0);
        assertEquals("123456789012", sent.get("user_id"));
        assertEquals("9931233", sent.get("shop_id"));

        // The list is laid out again so that child 0 is the new first shop and not the removed
        // row.
        layout(list);
        list.getChildAt(0).performClick();
        waitFor(() -> visibleFragment(activity) instanceof BaseWebViewFragment);
        assertEquals(WebUrlConst.SHOP_DETAIL_PAGE_URL + "9931235&user_id=123456789012", loadedUrl());
    }

    /**
     * A failed delete must show the update error alert, and a failed list fetch on reopening the
     * favourites must show the timeout alert.
     */
    @Test
    public void favouritesAnsweredWithAnErrorStatusShowTheFailureAlert() {
        boot("123456789012");
        RecyclerView list = openFavourites(3);
        StubServer.fail("/apps/favorite/destroy.php");
        list.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        waitFor(() -> "削除してよろしいですか？".equals(dialogMessage()));
        ok();
        waitFor(() -> app.getString(R.string.alert_message_update_error).equals(dialogMessage()));
        ok();

        StubServer.fail("/apps/favorite/list.php");
        // Delivering an intent with page=favorite to the running activity is how the favourites
        // list is opened again.
        controller.newIntent(new Intent().putExtra("page", "favorite"));
        waitFor(() -> app.getString(R.string.alert_message_timeout_error).equals(dialogMessage()));
    }

    @Test
    public void aSingleFavouriteCannotBeDeleted() {
        boot("234567890123");
        RecyclerView list = openFavourites(1);
        // With only one shop left, the delete button is hidden instead of disabled.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.delete_btn).getVisibility());
    }

    /**
     * Signed out, the card tab loads the card web page for APP_ID. Finishing that page injects a
     * script that hands the HTML to the HTMLOUT interface. The test fetches the same page and
     * passes it in by hand: the unbound reply keeps the web view, and once the ID is bound the
     * reply switches to the cached card showing the formatted member ID.
     */
    @Test
    public void cardPageHtmlStoresTheIdAndOpensTheCachedCard() throws Exception {
        boot(null);
        selectTab(PageType.CARD);
        assertEquals(PageType.CARD.getUrl() + APP_ID, loadedUrl());
        WebView webView = activity.findViewById(R.id.web_view);
        // The shadow WebView never finishes a page on its own, so onPageFinished is called by hand
        // to run the app's injection.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loadedUrl());
        assertTrue(loadedUrl(), loadedUrl().contains("window.HTMLOUT.viewSource("));

        Object htmlOut = shadowOf(webView).getJavascriptInterface("HTMLOUT");
        viewSource(htmlOut, fetch(PageType.CARD.getUrl() + APP_ID));
        assertTrue("the sign-in form is no card", visibleFragment(activity) instanceof BaseWebViewFragment);

        StubServer.bind(APP_ID, "123456789012");
        viewSource(htmlOut, fetch(PageType.CARD.getUrl() + APP_ID));
        waitFor(() -> visibleFragment(activity) instanceof CacheMembersCardFragment);
        assertEquals("1234-5678-9012", text(visibleFragment(activity).getView(), R.id.jiqoo_id_textview));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // so that bytes that are no image decode to null
    public void cachedCardShowsCodesIdTimeAndTheDefaultImage() {
        boot("123456789012");
        View card = openCard();
        assertEquals("1234-5678-9012", text(card, R.id.jiqoo_id_textview));
        assertTrue(text(card, R.id.time_textview), text(card, R.id.time_textview).matches("取得日時：.*\\d.*"));
        Bitmap qr = bitmap(card, R.id.qr_code_view);
        assertEquals("square QR code", qr.getWidth(), qr.getHeight());
        Bitmap barcode = bitmap(card, R.id.bar_code_view);
        assertTrue("barcode is wider than high", barcode.getWidth() > barcode.getHeight());
        Bitmap image = bitmap(card, R.id.mmc_card_view);
        assertEquals("the 480x300 default p05_img01", "480x300", image.getWidth() + "x" + image.getHeight());

        SharedPreferencesUtils.saveMemberCard(app, "bm90IGFuIGltYWdl"); // Base64, but no image
        image = bitmap(openCard(), R.id.mmc_card_view);
        assertEquals("480x300", image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void downloadLinkSavesTheCardRegistersTheUseAndOpensTheCard() throws Exception {
        boot("123456789012");
        String page = fetch(PageType.COLABO.getUrl() + APP_ID);
        String link = page.replaceAll("(?s).*\"(garlaria://download[^\"]+)\".*", "$1").replace("&amp;", "&");

        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The scheme activity passes the link on by starting MainActivity with page=card and by
        // sending the use registration with the member and item 1.
        Intent next = shadowOf(scheme).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("card", next.getStringExtra("page"));
        waitFor(() -> !StubServer.requests("/apps/colabo/use_regist.php").isEmpty());
        Map<String, String> use = StubServer.requests("/apps/colabo/use_regist.php").get(0);
        assertEquals("123456789012", use.get("user_id"));
        assertEquals("1", use.get("item_id"));

        controller.newIntent(next);
        waitFor(() -> visibleFragment(activity) instanceof CacheMembersCardFragment);
        Bitmap image = bitmap(visibleFragment(activity).getView(), R.id.mmc_card_view);
        // Checks a 300:180 aspect ratio within 1 pixel. For example, a height of 180 expects a
        // width of 300*180/180 = 300, and a height of 360 expects 600.
        assertEquals("the downloaded 300x180 card", 300 * image.getHeight() / 180, image.getWidth(), 1);
    }

    /**
     * Signed out, drawer row 1 opens the FAQ in the web dialog, row 4 hands the contact page to an
     * outside ACTION_VIEW activity, and row 8 only shows the login notice. Opening the favourites
     * loads the LOGIN_ERROR page in the main web view instead.
     */
    @Test
    public void drawerOpensPagesAndLoggedOutUsersGetNotices() {
        boot(null);
        clickDrawer(1);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("WebDialogFragment") != null);
        WebDialogFragment modal = (WebDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WebDialogFragment");
        assertEquals(PageType.FAQ.getUrl(), shadowOf((WebView) modal.getDialog().findViewById(R.id.modal_web_view)).getLastLoadedUrl());
        // The modal is dismissed so that the next intent checks do not run behind it.
        modal.dismiss();

        clickDrawer(4);
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(PageType.CONTACT.getUrl(), outside.getDataString());

        clickDrawer(8);
        assertEquals("アプリにログインする事で利用可能になります。", dialogMessage());
        ok();

        controller.newIntent(new Intent().putExtra("page", "favorite"));
        waitFor(() -> visibleFragment(activity) instanceof BaseWebViewFragment && PageType.LOGIN_ERROR.getUrl().equals(loadedUrl()));
    }

    @Test
    public void logoutRotatesTheAppIdAndForgetsTheMember() {
        boot("123456789012");
        clickDrawer(7);
        assertEquals(app.getString(R.string.alert_message_logout_before), dialogMessage());
        ok();
        waitFor(() -> app.getString(R.string.alert_message_logout_after).equals(dialogMessage()));
        String appId = SharedPreferencesUtils.loadAppIDSP(app);
        assertNotEquals(APP_ID, appId);
        assertTrue(StubServer.devices().containsKey(appId));
        waitFor(() -> !StubServer.requests("/apps/colabo/use_delete.php").isEmpty());
        assertEquals("123456789012", StubServer.requests("/apps/colabo/use_delete.php").get(0).get("user_id"));
        selectTab(PageType.CARD);
        assertEquals("logged out: the card web page", PageType.CARD.getUrl() + appId, loadedUrl());
    }

    @Test
    public void withdrawalDeletesTheMemberThenLogsOut() {
        boot("123456789012");
        clickDrawer(8);
        assertEquals(app.getString(R.string.alert_message_withdrawal_before), dialogMessage());
        ok();
        waitFor(() -> app.getString(R.string.alert_title_withdrawal_ok).equals(dialogMessage()));
        assertEquals("123456789012", StubServer.requests("/apps/delete_withdrawal_jiqoo.php").get(0).get("jiqoo_id"));
        assertNotEquals(APP_ID, SharedPreferencesUtils.loadAppIDSP(app));
        assertTrue(StubServer.devices().containsKey(SharedPreferencesUtils.loadAppIDSP(app)));
        assertEquals("", SharedPreferencesUtils.loadJiqooID(app));
    }

    @Test
    public void failedLogoutOrWithdrawalKeepsTheAccount() {
        boot("123456789012");
        StubServer.stop();
        try {
            clickDrawer(7);
            ok();
            waitFor(() -> app.getString(R.string.alert_message_timeout_error).equals(dialogMessage()));
        } finally {
            // Restarting the server in finally keeps it running for the rest of the test even when
            // the wait above fails.
            StubServer.start();
        }
        assertEquals(APP_ID, SharedPreferencesUtils.loadAppIDSP(app));
        assertEquals("123456789012", SharedPreferencesUtils.loadJiqooID(app));

        // The ID is replaced with one that the server has not bound to APP_ID, so that withdrawal
        // fails before any logout step.
        SharedPreferencesUtils.saveJiqooID(app, "999999999999");
        clickDrawer(8);
        ok();
        waitFor(() -> app.getString(R.string.alert_message_withdrawal_error).equals(dialogMessage()));
        assertEquals(APP_ID, SharedPreferencesUtils.loadAppIDSP(app));
        assertTrue("no logout after a failed withdrawal", StubServer.requests("/api/setDevice").isEmpty());

        // From here on setDevice fails, so the new app ID for a logout or after a withdrawal is
        // refused.
        StubServer.fail("/api/setDevice");
        clickDrawer(7);
        ok();
        waitFor(() -> app.getString(R.string.alert_message_timeout_error).equals(dialogMessage()));
        assertEquals(APP_ID, SharedPreferencesUtils.loadAppIDSP(app));
        SharedPreferencesUtils.saveJiqooID(app, "123456789012");
        clickDrawer(8);
        ok();
        waitFor(() -> app.getString(R.string.alert_message_withdrawal_error).equals(dialogMessage()));
        assertEquals("withdrawn, but the new app ID was refused", APP_ID, SharedPreferencesUtils.loadAppIDSP(app));
        StubServer.fail("/apps/delete_withdrawal_jiqoo.php");
        clickDrawer(8);
        ok();
        waitFor(() -> app.getString(R.string.alert_message_withdrawal_error).equals(dialogMessage()));
    }

    @Test
    public void qrCameraPageNeedsFingerprintAndServerLogin() {
        boot("234567890123");
        StubServer.bind(APP_ID, "123456789012");
        qrCamera();
        assertEquals(app.getString(R.string.fido_fingerprint_check), dialogMessage());

        fingerprint();
        qrCamera();
        waitFor(() -> "123456789012".equals(SharedPreferencesUtils.loadJiqooID(app)));
        assertEquals("1234-5678-9012", text(openCard(), R.id.jiqoo_id_textview));

        StubServer.bind(APP_ID, "000000000000");
        qrCamera();
        waitFor(() -> app.getString(R.string.fido_error_login_check).equals(dialogMessage()));
        qrCamera();
        waitFor(() -> PageType.LOGIN_ERROR.getUrl().equals(loadedUrl()));
    }

    @Test
    public void qrCameraPageStartsTheScannerWhoseResultSavesTheLogin() {
        boot("234567890123");
        fingerprint();
        StubServer.bind(APP_ID, "123456789012");
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("garlaria://movepage?page=qr_camera"))).setup().get();
        controller.newIntent(shadowOf(scheme).getNextStartedActivity());
        waitFor(() -> "123456789012".equals(SharedPreferencesUtils.loadJiqooID(app)));
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);

        StubServer.bind(APP_ID, "345678901234");
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "garlaria-login"));
        waitFor(() -> "345678901234".equals(SharedPreferencesUtils.loadJiqooID(app)));
    }

    @Test
    public void failedLoginLookupsShowTheErrorAndCloseTheProgress() {
        boot("234567890123");
        fingerprint();
        qrCamera();
        // The scanner is started only after the login lookup answers, so the test waits for the
        // pending start before taking it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        StubServer.stop();
        try {
            shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "x"));
            waitFor(() -> app.getString(R.string.alert_message_timeout_error).equals(dialogMessage()));
            assertFalse("scan result lookup: progress closed", progressShowing());
            ok();
            qrCamera();
            waitFor(() -> app.getString(R.string.alert_message_timeout_error).equals(dialogMessage()));
            assertFalse("QR page lookup: progress closed", progressShowing());
            ok();
        } finally {
            StubServer.start();
        }

        StubServer.fail(LOGIN);
        qrCamera();
        waitFor(() -> app.getString(R.string.alert_message_timeout_error).equals(dialogMessage()));
        assertFalse(progressShowing());
        assertEquals("234567890123", SharedPreferencesUtils.loadJiqooID(app));
    }

    private static boolean progressShowing() {
        // True while any ProgressDialog that was shown is still showing.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Starts the app with APP_ID, bound on the server to member (or not), and closes the popup. */
    private void boot(String member) {
        // Saved before launch so that the activity finds an existing app ID and does not create a
        // new one.
        SharedPreferencesUtils.saveAppIDSP(app, APP_ID);
        if (member != null) {
            StubServer.bind(APP_ID, member);
        }
        controller = launchMain();
        activity = controller.get();
        // Without a member, the boot is done once the login lookup has been sent. With one, it is
        // done once the looked-up ID has been saved, and the popup fragment must exist in both
        // cases.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PopupFragment") != null
                && (member == null ? !StubServer.requests(LOGIN).isEmpty()
                : member.equals(SharedPreferencesUtils.loadJiqooID(app))));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PopupFragment")).dismiss();
        // Idling runs the dismissal so that later dialog lookups do not find the popup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView openFavourites(int shops) {
        controller.newIntent(new Intent().putExtra("page", "favorite"));
        waitFor(() -> visibleFragment(activity) instanceof FavoriteFragment
                && ((RecyclerView) visibleFragment(activity).getView()).getAdapter() != null);
        RecyclerView list = (RecyclerView) visibleFragment(activity).getView();
        // The adapter counts one footer after the shops, so 3 shops give 4 items.
        assertEquals("shops and the footer", shops + 1, list.getAdapter().getItemCount());
        // A RecyclerView creates child views only while laying out, and getChildAt returns nothing
        // before that.
        layout(list);
        return list;
    }

    private View openCard() {
        // The tab goes through TOP first because selecting the tab that is already selected only
        // reselects it and would not show the card again.
        selectTab(PageType.TOP);
        selectTab(PageType.CARD);
        Fragment card = visibleFragment(activity);
        assertTrue(String.valueOf(card), card instanceof CacheMembersCardFragment);
        return card.getView();
    }

    private void selectTab(PageType tab) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab.getId()).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickDrawer(int position) {
        ListView drawer = activity.findViewById(R.id.drawer_list_view);
        // A fresh row view is built for the click, and the position is passed as the item ID as
        // well.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void qrCamera() {
        controller.newIntent(new Intent().putExtra("page", "qr_camera"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fingerprint() {
        // Makes the package manager report a fingerprint feature, which the QR camera page checks
        // before its login lookup.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    }

    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String loadedUrl() {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private static void layout(RecyclerView list) {
        // An exact 480x2000 pixel size leaves room for every row of these short lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(View root, int id) {
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
    }

    private static String fetch(String url) throws Exception {
        // Reads the page straight from the stub server as UTF-8, the same HTML the WebView would
        // receive.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void viewSource(Object htmlOut, String html) throws Exception {
        // Calls the interface method by reflection, as the page's injected script would, because
        // the interface object's type is not visible to the test. setAccessible also covers a
        // class that is not public.
        Method method = htmlOut.getClass().getMethod("viewSource", String.class);
        method.setAccessible(true);
        method.invoke(htmlOut, html);
        // Idling runs the work that viewSource posts to the main thread, such as switching
        // fragments.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
