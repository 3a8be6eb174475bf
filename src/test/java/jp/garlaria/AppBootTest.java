/*
 * Checks MainActivity's boot and restart against StubServer: content download and the top page,
 * app ID creation and device registration, the login lookup, the maintenance and version dialogs,
 * the offline fallback page, and that failed replies reach no RxJava error handler. It also covers
 * UnZip, saving contents that are no zip, the top ribbon script, the game page log and the popup.
 * The prefs helper reads the "Jiqoo" preferences that the app writes. topUrl reports what the TOP
 * page's WebView last loaded. settle waits until no Rx request thread is left, so that tests can
 * assert that a request was not made.
 */
package jp.garlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.garlaria.activityes.MainActivity;
import jp.garlaria.file.StaticContentsFileManager;
import jp.garlaria.file.UnZip;
import jp.garlaria.fragments.BaseWebViewFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class AppBootTest extends AppTestBase {

    /**
     * The downloaded top page ends with this path inside the contents folder that the stub server
     * serves.
     */
    private static final String TOP_SUFFIX = "/20241201_01/index.html";

    @Test
    public void firstBootDownloadsContentsAndShowsTheirTopPage() {
        MainActivity activity = launchMain().get();
        waitFor(() -> topUrl(activity) != null);
        String url = topUrl(activity);
        assertTrue(url, url.startsWith("file://") && url.endsWith(TOP_SUFFIX));
        String appId = prefs().getString("IMANARA_ID", "");
        assertFalse("first run makes an app ID", appId.isEmpty());
        // The app ID must show up among the devices the server registered.
        waitFor(() -> StubServer.devices().containsKey(appId));
    }

    @Test
    public void loginLookupSavesTheBoundIdAndClearsItWhenUnbound() {
        prefs().edit().putString("IMANARA_ID", "app-1").commit();
        StubServer.bind("app-1", "123456789012");
        launchMain();
        waitFor(() -> "123456789012".equals(prefs().getString("jiqooID", null)));
        // The saved ID is kept, and the bound member ID is stored as jiqooID.
        assertEquals("an existing app ID is kept", "app-1", prefs().getString("IMANARA_ID", ""));
        assertTrue(StubServer.devices().containsKey("app-1"));

        StubServer.reset(); // forgets the binding
        launchMain();
        // The default of null tells a cleared ID, an empty string, apart from one that was never
        // written.
        waitFor(() -> "".equals(prefs().getString("jiqooID", null)));
    }

    @Test
    public void maintenanceDialogOkGoesOnWithTheBoot() {
        StubServer.set("maintenance", "1");
        StubServer.set("maintenance_message", "メンテナンス中です");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "メンテナンス中です".equals(dialogMessage()));
        settle();
        // While the maintenance dialog is up, no device registration may be sent, which is why
        // settle runs first.
        assertTrue(StubServer.requests("/api/setDevice").isEmpty());

        clickPositive(ShadowDialog.getLatestDialog());
        waitFor(() -> topUrl(activity) != null && topUrl(activity).endsWith(TOP_SUFFIX));
        // After OK the boot goes on, ending with exactly one registered device.
        assertEquals(1, StubServer.devices().size());
    }

    @Test
    public void newerVersionDialogOpensTheStoreAndStopsTheBoot() {
        // A version newer than the app's makes the OK button open the store URL and finish the
        // activity. No registration is sent and no fragment is shown.
        StubServer.set("current_version", "3.7.3");
        StubServer.set("version_message", "更新してください");
        StubServer.set("store_url", "https://store.example/garlaria");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "更新してください".equals(dialogMessage()));

        clickPositive(ShadowDialog.getLatestDialog());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/garlaria", store.getDataString());
        assertTrue(activity.isFinishing());
        settle();
        assertTrue(StubServer.requests("/api/setDevice").isEmpty());
        assertNull(visibleFragment(activity));
    }

    @Test
    public void serverDownShowsTheTimeoutAlertAndTheBundledPage() {
        StubServer.stop(); // the next test's start() brings it back
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String timeout = activity.getString(R.string.alert_message_timeout_error);
        // With no server, the bundled asset page is loaded instead of downloaded contents.
        waitFor(() -> timeout.equals(dialogMessage())
                && "file:///android_asset/20191126_01/index.html".equals(topUrl(activity)));
    }

    @Test
    public void restartRunsTheChecksAgain() {
        StubServer.set("current_version", "3.6.10"); // older than 3.7.2: no update prompt at boot or restart
        ActivityController<MainActivity> controller = launchMain();
        waitFor(() -> topUrl(controller.get()) != null);
        settle();
        String appId = prefs().getString("IMANARA_ID", "");
        StubServer.bind(appId, "234567890123");
        // The restart's maintenance check is PushTest's resumeSavesTheFcmTokenThatTheNextRequestsCarry.
        String[] paths = {"/api/setDevice", "/apps/fetch_login_jiqoo.php", "/api/getPopupInfo"};
        // Request counts before the restart, so that each path can be checked for exactly one more
        // call after it.
        int[] before = new int[paths.length];
        for (int i = 0; i < paths.length; i++) {
            before[i] = StubServer.requests(paths[i]).size();
        }
        int contentsBefore = StubServer.requests("/api/getContentsTimes").size();

        controller.pause().stop().restart().resume();
        waitFor(() -> "234567890123".equals(prefs().getString("jiqooID", "")));
        settle();
        for (int i = 0; i < paths.length; i++) {
            assertEquals(paths[i], before[i] + 1, StubServer.requests(paths[i]).size());
        }
        // The contents times are not asked for again, so the restart starts no new contents
        // download.
        assertEquals("no new download", contentsBefore, StubServer.requests("/api/getContentsTimes").size());
    }

    @Test
    public void bootAndRestartGoOnWhenRepliesFail() {
        // Collects Rx errors before any failing reply so that none is missed.
        List<Throwable> crashes = crashes();
        StubServer.fail("/api/getContentsTimes");
        StubServer.fail("/api/getPopupInfo");
        StubServer.fail("/apps/fetch_login_jiqoo.php");
        ActivityController<MainActivity> controller = launchMain();
        // The restart is also driven while the replies fail, to check that it too ends without an
        // Rx error.
        controller.pause().stop().restart().resume();
        settle();

        StubServer.reset();
        StubServer.fail("/api/getContentsUrl");
        MainActivity failed = launchMain().get();
        // Without the contents URL, the boot shows the timeout alert right after launch.
        assertEquals(failed.getString(R.string.alert_message_timeout_error), dialogMessage());
        assertEquals(List.of(), crashes);
    }

    /**
     * The folder's name comes from the zip file, "c" from c.zip. Extraction must replace out/c,
     * removing old.txt, and must leave the c folder beside the zip untouched.
     */
    @Test
    public void unzipReplacesTheFolderUnderTheOutputFolderOnly() throws Exception {
        File zipDir = Files.createTempDirectory("zip").toFile();
        File out = Files.createTempDirectory("out").toFile();
        File zip = new File(zipDir, "c.zip");
        try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zip))) {
            stream.putNextEntry(new ZipEntry("new.txt"));
        }
        assertTrue(new File(out, "c").mkdir() && new File(out, "c/old.txt").createNewFile());
        assertTrue(new File(zipDir, "c").mkdir() && new File(zipDir, "c/keep.txt").createNewFile());

        assertTrue(UnZip.extract(zip.getPath(), out.getPath()));
        assertTrue(new File(out, "c/new.txt").exists());
        assertFalse(new File(out, "c/old.txt").exists());
        assertTrue(new File(zipDir, "c/keep.txt").exists());
    }

    @Test
    public void contentsThatDoNotUnzipAreAFailedSave() {
        // Bytes that are not a zip must emit false and then end with an IOException. The wait is
        // limited to five seconds.
        StaticContentsFileManager.saveStaticContentsLocalStorage(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream("no zip".getBytes())).test().awaitDone(5, TimeUnit.SECONDS)
                .assertValues(false).assertError(IOException.class);
    }

    @Test
    public void topRibbonShowsTheEscapedTitleOncePerNotification() {
        StubServer.set("coupon_notification_id", "777");
        StubServer.set("coupon_ribon_title", "今日は'特別'クーポン");
        MainActivity activity = launchMain().get();
        assertEquals("javascript:change_ribon(' 今日は\\'特別\\'クーポン ');", finishTopPage(activity));

        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        // topUrl turns null once TOP is no longer the visible page, which proves the tab switch
        // happened.
        waitFor(() -> topUrl(activity) == null);
        tabs.getTabAt(0).select();
        assertEquals("javascript:change_ribon('');", finishTopPage(activity));
    }

    @Test
    public void gamePageSendsItsAppLog() {
        launchMain(new Intent().putExtra("page", "game"));
        waitFor(() -> !StubServer.requests("/api/setAppLog").isEmpty());
        // settle makes sure no second log request is still on its way before the count is checked.
        settle();
        assertEquals("only the game page logs", 1, StubServer.requests("/api/setAppLog").size());
        Map<String, String> log = StubServer.requests("/api/setAppLog").get(0);
        assertEquals("game", log.get("log_message"));
        assertEquals(prefs().getString("IMANARA_ID", ""), log.get("app_id"));

        List<Throwable> crashes = crashes();
        // The second launch must send the log again, and its failure must not reach the Rx error
        // handler.
        StubServer.fail("/api/setAppLog");
        launchMain(new Intent().putExtra("page", "game"));
        waitFor(() -> StubServer.requests("/api/setAppLog").size() == 2);
        settle();
        assertEquals(List.of(), crashes);
    }

    @Test
    public void popupShowsOncePerScheduleAndItsDetailSendsPopupUser() {
        StubServer.set("popup_schedule_id", "42");
        StubServer.set("popup_title", "夏のお知らせ");
        StubServer.set("popup_message", "全店で割引中");
        MainActivity activity = launchMain().get();
        waitFor(() -> popup(activity) != null && popup(activity).getDialog() != null);
        Dialog dialog = popup(activity).getDialog();
        assertEquals("夏のお知らせ", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("全店で割引中", text(dialog, R.id.popup_message_text_view));

        clickPositive(dialog);
        waitFor(() -> !StubServer.requests("/api/getPopupUser").isEmpty());
        assertEquals("42", StubServer.requests("/api/getPopupUser").get(0).get("popup_schedule_id"));
        assertNotNull("detail page", activity.getSupportFragmentManager().findFragmentByTag("WebDialogFragment"));

        settle();
        MainActivity second = launchMain().get();
        waitFor(() -> StubServer.requests("/api/getPopupInfo").size() == 2);
        settle();
        assertNull("shown once per schedule id", popup(second));
    }

    @After
    public void resetRxPlugins() {
        // Removes the error handler that crashes() installs, so that it does not carry over into
        // later tests.
        RxJavaPlugins.reset();
    }

    /** Collects the errors that reach RxJavaPlugins from now on; on a device they end the app. */
    private static List<Throwable> crashes() {
        // A thread-safe list, because errors are added from Rx threads while the test thread reads
        // the list.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add);
        return crashes;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Jiqoo", Context.MODE_PRIVATE);
    }

    /** The URL last loaded by the visible TOP page's WebView, or null when no TOP page shows. */
    private static String topUrl(MainActivity activity) {
        Fragment fragment = visibleFragment(activity);
        // The page number 0 marks the TOP page here. A missing view also counts as no TOP page.
        if (!(fragment instanceof BaseWebViewFragment) || ((BaseWebViewFragment) fragment).mPage != 0
                || fragment.getView() == null) {
            return null;
        }
        return shadowOf((WebView) fragment.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** Waits for the TOP page to be loaded, finishes it as the WebView would, returns the script run. */
    private static String finishTopPage(MainActivity activity) {
        waitFor(() -> topUrl(activity) != null && topUrl(activity).endsWith(TOP_SUFFIX));
        WebView webView = visibleFragment(activity).getView().findViewById(R.id.web_view);
        // The shadow WebView never finishes pages, so the page-finished callback is called by
        // hand. The javascript: URL it loads then becomes the last loaded URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, topUrl(activity));
        return topUrl(activity);
    }

    private static DialogFragment popup(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PopupFragment");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void clickPositive(Dialog dialog) {
        // The popup and the boot dialogs may be AppCompat or framework AlertDialogs, which have no
        // common type with getButton.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until no request thread is left and the main looper has run what they posted, so
     * that "nothing happened" can be asserted.
     */
    private static void settle() {
        // Idling the main looper can start new requests, so the wait repeats until no Rx
        // new-thread worker is left even after an idle.
        boolean quiet = false;
        while (!quiet) {
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().startsWith("RxNewThreadScheduler")));
            shadowOf(Looper.getMainLooper()).idle();
            quiet = Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().startsWith("RxNewThreadScheduler"));
        }
    }
}
