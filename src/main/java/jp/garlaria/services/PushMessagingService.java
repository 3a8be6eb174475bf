/*
 * Handles Firebase Cloud Messaging callbacks for the app. A refreshed token is stored in shared
 * preferences. Each incoming message has its data map filled with a title, message and URL, then
 * is routed by the app's foreground state: in the background it becomes a system notification that
 * opens SchemeActivity with the URL, and in the foreground the same values go to MainActivity as
 * intent extras. Messages with a textToDisplay field are treated as FIDO pushes; their message and
 * URL come from string resources, and they set a flag on the application object.
 */
package jp.garlaria.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import jp.garlaria.R;
import jp.garlaria.activityes.MainActivity;
import jp.garlaria.activityes.SchemeActivity;
import jp.garlaria.application.AnalyticsApplication;
import jp.garlaria.utils.SharedPreferencesUtils;

public class PushMessagingService extends FirebaseMessagingService {

    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";
    /**
     * A non-empty value under this data key marks a FIDO push; only its presence is checked, its
     * content is never read.
     */
    private static final String KEY_FIDO_TITLE = "textToDisplay";

    public static final String NOTIFICATION_CHANNEL_ID = "news_channel";
    public static final String NOTIFICATION_CHANNEL_NAME = "お知らせ";
    /**
     * Fixed ID passed to notify, so each new notification replaces the one still shown rather than
     * stacking beside it.
     */
    public static final int NOTIFICATION_ID = 114989243;

    /**
     * デバイストークンの更新が行われた場合
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Log.d("PushMessagingService", "onNewToken");
        // Persists the token under the preferences key device_token, where loadDeviceTokenSP reads
        // it back.
        SharedPreferencesUtils.saveDeviceTokenSP(getApplicationContext(), s);
    }

    /**
     * プッシュ通知を受け取った場合
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        // A missing or empty title falls back to the app name, so neither the notification nor the
        // dialog is untitled.
        if (TextUtils.isEmpty(data.get(KEY_TITLE))) {
            data.put(KEY_TITLE, getResources().getString(R.string.app_name));
        }
        if (TextUtils.isEmpty(data.get(KEY_FIDO_TITLE))) {
            if (remoteMessage.getNotification() == null) {
                // Data-only message: the text quotes the url query parameter of the data URL, e.g.
                // a URL of x?url=abc gives "abc" へ移動します.
                data.put(KEY_MESSAGE, "\"" + Uri.parse(data.get(KEY_URL)).getQueryParameter("url") + "\" へ移動します");
            } else {
                data.put(KEY_MESSAGE, remoteMessage.getNotification().getBody());
            }
        } else {
            // FIDO push: both the shown text and the target URL are overwritten from resources,
            // whatever the payload held.
            data.put(KEY_MESSAGE, getString(R.string.fido_fcm_alert));
            data.put(KEY_URL, getString(R.string.fido_fcm_scheme));
            ((AnalyticsApplication)getApplication()).isFidofPushNotification = true;
        }

        // バックグラウンドの場合
        if (!((AnalyticsApplication) getApplication()).isForeground()) {
            // Checked on every message, so the same payload is shown differently depending on
            // whether the app is in front.
            sendNotification(data);

            // フォアグランドの場合
        } else {
            showAlertDialog(data);
        }
    }

    /**
     * Dialog表示
     */
    private void showAlertDialog(Map<String, String> data) {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP lets a
        // MainActivity already on top receive the extras instead of a new copy being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(KEY_TITLE, data.get(KEY_TITLE));
        intent.putExtra(KEY_MESSAGE, data.get(KEY_MESSAGE));
        intent.putExtra(KEY_URL, data.get(KEY_URL));

        startActivity(intent);
    }

    /**
     * 通知表示
     */
    private void sendNotification(Map<String, String> data) {
        Intent intent = new Intent(this, SchemeActivity.class);
        intent.setData(Uri.parse(data.get(KEY_URL)));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its URL is replaced
        // by the latest message's; FLAG_IMMUTABLE stops other apps from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, /* Request code */0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(data.get(KEY_TITLE))
                        .setContentText(data.get(KEY_MESSAGE))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setSound(defaultSoundUri);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setShowBadge(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Called on every notification; for an existing channel ID Android only updates the name
        // and description, so importance, badge and lockscreen settings keep their first-created
        // values or the user's changes.
        notificationManager.createNotificationChannel(notificationChannel);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * 通知表示ID取得
     */
    private int getNotifyId() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat timestampdate = new SimpleDateFormat("ddHHmmss", Locale.JAPAN);
        // Day, hour, minute and second read as one number, e.g. the 14th at 09:05:30 gives
        // 14090530; the largest, 31235959, fits in an int.
        int id = Integer.parseInt(timestampdate.format(calendar.getTime()));
        return id;
    }
}
