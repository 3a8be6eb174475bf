/*
 * Runs the push messaging service and MainActivity under Robolectric and checks what the user gets
 * from a push: a notification while no activity runs, an alert inside a running MainActivity, and
 * a device token carried by the stub server's /api/getMainteVup requests. It also covers the
 * reminder shown when notifications are turned off, and the screen_view events that tab changes
 * log. setUp grants the notification permission before it creates the service, so every test
 * starts able to post. Notifications are read through the shadow NotificationManager and dialogs
 * through ShadowDialog. The helpers after the tests drain the main looper after a click, so its
 * effects land before the next assertion.
 */
package jp.garlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garlaria.activityes.MainActivity;
import jp.garlaria.activityes.SchemeActivity;
import jp.garlaria.services.PushMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class PushTest extends AppTestBase {

    /**
     * Scheme link carried by the pushes; assertOpensScheme expects every opened intent to carry
     * exactly this data string.
     */
    private static final String URL = "garlaria://movepage?page=coupon";
    private Application app;
    private PushMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // POST_NOTIFICATIONS is a runtime permission on newer Android, so it is granted up front
        // for notifications to be allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.setupService(PushMessagingService.class);
    }

    @Test
    public void newTokenIsSentAndPushesNotifyInBackgroundOrAskInForeground() {
        // The token arrives before any activity exists; the first /api/getMainteVup request after
        // launch must still carry it, so the app has to keep it until then.
        service.onNewToken("token-from-fcm");
        // No activity has been launched yet, so the push becomes a notification whose tap intent
        // targets SchemeActivity with the push URL.
        service.onMessageReceived(new RemoteMessage(data("title", "お知らせ", "url", URL), "クーポンが届きました"));
        Notification notification = notification();
        assertEquals("お知らせ", shadowOf(notification).getContentTitle().toString());
        assertEquals("クーポンが届きました", shadowOf(notification).getContentText().toString());
        assertOpensScheme(shadowOf(notification.contentIntent).getSavedIntent());

        ActivityController<MainActivity> main = launchMain();
        assertEquals("token-from-fcm", StubServer.requests("/api/getMainteVup").get(0).get("device_token"));

        // The same push now arrives with MainActivity running: it starts an intent aimed at
        // MainActivity, and the notification count is still one.
        service.onMessageReceived(new RemoteMessage(data("title", "お知らせ", "url", URL), "クーポンが届きました"));
        Intent push = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), push.getComponent().getClassName());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // Robolectric only records started activities, so the recorded intent is handed to the
        // running activity by hand; it then shows an alert with the push body, and OK opens the
        // scheme.
        main.newIntent(push);
        ok(dialogWith("クーポンが届きました"));
        assertOpensScheme(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void fidoPushUsesTheFixedTextAndADataOnlyPushNamesItsLink() {
        // A textToDisplay of login makes this a FIDO push: its title, text and link come from
        // fixed string resources, and the body passed here is not shown.
        service.onMessageReceived(new RemoteMessage(data("textToDisplay", "login", "url", URL), "本文"));
        Notification fido = notification();
        assertEquals(app.getString(R.string.app_name), shadowOf(fido).getContentTitle().toString());
        assertEquals(app.getString(R.string.fido_fcm_alert), shadowOf(fido).getContentText().toString());
        assertEquals(app.getString(R.string.fido_fcm_scheme), shadowOf(fido.contentIntent).getSavedIntent().getDataString());

        String link = "garlaria://showurl?url=https://example.com/news";
        // A null body makes the push data-only; the text is then built from the url parameter
        // inside the showurl link, as the expected string shows.
        service.onMessageReceived(new RemoteMessage(data("url", link), null));
        Notification dataOnly = notification();
        assertEquals(app.getString(R.string.app_name), shadowOf(dataOnly).getContentTitle().toString());
        assertEquals("\"https://example.com/news\" へ移動します", shadowOf(dataOnly).getContentText().toString());
        assertEquals(link, shadowOf(dataOnly.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void resumeSavesTheFcmTokenThatTheNextRequestsCarry() {
        // The token FirebaseMessaging reports; the request after the restart must carry this same
        // value.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        ActivityController<MainActivity> main = launchMain();
        // Waiting for a registered device lets the first launch's request finish before the
        // restart sequence begins.
        waitFor(() -> !StubServer.devices().isEmpty());
        // Back from the background, the restart check sends the token saved on resume.
        main.pause().stop().restart().resume();
        // The second request only appears after the restart, so index 1 is the one sent by the
        // restart check.
        waitFor(() -> StubServer.requests("/api/getMainteVup").size() == 2);
        assertEquals(token, StubServer.requests("/api/getMainteVup").get(1).get("device_token"));
    }

    @Test
    public void notificationsOffReminderShowsAfterBootAtMostEveryThirtyDays() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_IGNORED on OP_POST_NOTIFICATION makes the system report notifications as off for
        // this app, which is the condition for the reminder.
        shadowOf(appOps).setMode(AppOpsManager.OP_POST_NOTIFICATION, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
        String reminder = app.getString(R.string.alert_message_notifications);
        ActivityController<MainActivity> main = launchMain();
        assertNull("not before the first boot has finished", dialogWith(reminder));

        main.pause().resume();
        ok(dialogWith(reminder));
        main.pause().resume();
        assertNull("not again within 30 days", dialogWith(reminder));

        // Backdates the stored last-shown time in the Jiqoo preferences to 31 days ago, past the
        // 30-day gap; commit writes synchronously, so the next resume reads the new value.
        app.getSharedPreferences("Jiqoo", Context.MODE_PRIVATE).edit()
                .putLong("notification_alert_date", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).commit();
        main.pause().resume();
        assertNotNull("again after 30 days", dialogWith(reminder));
    }

    @Test
    public void couponAndMemoTabsLogTheirScreens() {
        MainActivity activity = launchMain().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Counting the events first leaves out whatever the launch itself logged.
        int before = FirebaseAnalytics.getLoggedEvents().size();
        // Idling the looper after each selection lets that tab's fragment log its screen before
        // the next tab is chosen, keeping the order fixed.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        tabs.getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> screens = new ArrayList<>();
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getLoggedEvents();
        // Only screen_view events are kept, in order, so other events logged along the way don't
        // change the result.
        for (Pair<String, Bundle> event : events.subList(before, events.size())) {
            if (event.first.equals("screen_view")) {
                screens.add(event.second.getString("screen_name"));
            }
        }
        assertEquals("[coupon, memo]", screens.toString());
    }

    /**
     * Builds a push data map from alternating keys and values; for example, data("url", URL) gives
     * {url=URL}, and a repeated key keeps its last value.
     */
    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /** The one notification the app shows (each push replaces the last). */
    private Notification notification() {
        // Fails unless exactly one notification is posted, then returns it.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * Both the target class and the data string are checked, so the right URL with the wrong
     * handler still fails.
     */
    private static void assertOpensScheme(Intent intent) {
        assertEquals(SchemeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(URL, intent.getDataString());
    }

    /**
     * Idling the main looper runs whatever the click posted, such as starting an activity, before
     * the caller checks its effects.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing alert with this message, or null. */
    private static AlertDialog dialogWith(String message) {
        // The shown list can still hold dialogs that were dismissed, hence the isShowing check;
        // dialogs without an android.R.id.message view are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.equals(text.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
