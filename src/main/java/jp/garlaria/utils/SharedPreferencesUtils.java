/*
 * Wraps one private SharedPreferences file with typed save and load pairs for the app ID, the scan
 * ID and its timestamp, a card image stored as Base64 text, the started flag, a content usage
 * string, the push token, a notification ID and the last reminder time. Every write uses commit,
 * so it finishes before returning and its boolean says whether it was stored. Plain loads return
 * an empty string, false or 0 for a key never saved. The scan ID and card saves both stamp the
 * shared jiqooIDTime key, and the card read decodes and scales the image with a bundled fallback.
 */
package jp.garlaria.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import jp.garlaria.R;

import org.jsoup.helper.StringUtil;

public class SharedPreferencesUtils {

    /**
     * Every method here reads and writes this single file, so keys must stay unique across all of
     * them.
     */
    private static final String SP_NAME = "Jiqoo";

    /**
     * コンフィグレーションのファイル名取得
     * 外部から参照させたくない場合(パッケージ名を付けたくない場合)はプライベート
     */
    private static SharedPreferences sharedPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Imanara_IDの保存
     */
    public static boolean saveAppIDSP(Context context, String value) {

        SharedPreferences sharedPreferences = sharedPreferences(context);

        return sharedPreferences.edit().putString("IMANARA_ID", value).commit();
    }

    /**
     * Imanara_IDの読込
     */
    public static String loadAppIDSP(Context context) {
        SharedPreferences sharedPreferences = sharedPreferences(context);

        return sharedPreferences.getString("IMANARA_ID", "");
    }

    /**
     * 暗号化したImanara_IDの読込
     */
    public static String loadAppIDSHASP(Context context) {
        SharedPreferences sharedPreferences = sharedPreferences(context);

        // Hashes the stored ID with SHA-1; the result is always 40 hex characters, even when no ID
        // is saved.
        return ImanaraIdUtils.toEncryptedSHA(sharedPreferences.getString("IMANARA_ID", ""));
    }

    /**
     * スキャンIDの保存
     */
    public static boolean saveJiqooID(Context context, String value) {
        SharedPreferences sharedPreferences = sharedPreferences(context);

        boolean id = sharedPreferences.edit().putString("jiqooID", value).commit();
        if (id) {
            // The timestamp is written only after the ID commit succeeds; a failed ID write
            // returns false and keeps the old timestamp.
            return sharedPreferences(context).edit().putString("jiqooIDTime", DateUtils.getJiqooIDDate()).commit();
        }
        return false;
    }

    /**
     * スキャンIDの読込
     * (未保存時は空文字列)
     */
    public static String loadJiqooID(Context context) {

        SharedPreferences sharedPreferences = sharedPreferences(context);
        String jiqooID = sharedPreferences.getString("jiqooID", "");
        return jiqooID;
    }

    /**
     * スキャンID表示用読込
     */
    public static String loadSplitJiqooID(Context context) {

        String jiqooID = loadJiqooID(context);

        // Groups as 4-4-rest, e.g. 123456789012 becomes 1234-5678-9012; fewer than 8 characters,
        // including the empty default, makes substring throw StringIndexOutOfBoundsException.
        return jiqooID.substring(0, 4) + "-" +
                jiqooID.substring(4, 8) + "-" +
                jiqooID.substring(8);
    }

    /**
     * スキャン日時の読込
     */
    public static String loadJiqooIDTime(Context context) {

        SharedPreferences sharedPreferences = sharedPreferences(context);
        // Holds the time of whichever of saveJiqooID and saveMemberCard committed last, since both
        // write this key.
        String jiqooIDTime = sharedPreferences.getString("jiqooIDTime", "");
        return jiqooIDTime;
    }

    /**
     * スキャンIDの削除
     */
    public static boolean removeJiqooID(Context context) {

        SharedPreferences sharedPreferences = sharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        boolean id = editor.remove("jiqooID").commit();
        if (id) {
            // The timestamp is removed only when removing the ID succeeded.
            return sharedPreferences(context).edit().remove("jiqooIDTime").commit();
        }
        return false;
    }

    /**
     * コラボカード画像の保存
     */
    public static boolean saveMemberCard(Context context, String value) {
        SharedPreferences sharedPreferences = sharedPreferences(context);

        boolean id = sharedPreferences.edit().putString("colaboImg", value).commit();
        if (id) {
            // Writes the same jiqooIDTime key as saveJiqooID, so a card save overwrites the scan
            // time.
            return sharedPreferences(context).edit().putString("jiqooIDTime", DateUtils.getJiqooIDDate()).commit();
        }
        return false;
    }

    /**
     * コラボカード画像の有無
     */
    public static boolean isMemberCard(Context context) {
        SharedPreferences sharedPreferences = sharedPreferences(context);

        // jsoup's isBlank treats whitespace-only text as no card.
        return !StringUtil.isBlank(sharedPreferences.getString("colaboImg", ""));
    }

    /**
     * コラボカードの読込
     */
    public static Bitmap getMemberCardBitmap(Context context) throws IllegalArgumentException {
        SharedPreferences sharedPreferences = sharedPreferences(context);
        // (保存時はString そこから変換)
        String strImage = sharedPreferences.getString("colaboImg", "");

        if (StringUtil.isBlank(strImage)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false decodes the bundled image at its stored pixel size, without density
            // scaling.
            options.inScaled = false;
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.p05_img01, options);
        }

        byte[] bmp = null;
        try {
            // 改行を除去
            String tmp = strImage.replaceAll("\n", "");
            // 空白を除去(+に置き換え)
            tmp = tmp.replaceAll(" ", "+");
            // A space is never a valid Base64 character, so it was treated as a lost '+' above.
            // Malformed input makes decode throw IllegalArgumentException, which the catch below
            // handles, as it does bytes that are no image.
            bmp = Base64.decode(tmp, Base64.DEFAULT);

            double sc = 1f;
            Bitmap resizeBitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
            // Bytes that decode to no image are sent to the catch, which returns the fallback
            // image.
            if (resizeBitmap == null) throw new IllegalArgumentException("not an image");
            // The longer side is scaled to the x value of DisplayUtils.getDisplaySize minus 300
            // px, keeping the aspect ratio; e.g. with x 1080, a 1560x1040 image gets sc 780/1560 =
            // 0.5 and becomes 780x520, and an 800x1200 image gets 0.65 and becomes 520x780.
            // Smaller images are enlarged the same way.
            if (resizeBitmap.getWidth() >= resizeBitmap.getHeight()) {
                sc = (DisplayUtils.getDisplaySize(context).x - 300) / (double) resizeBitmap.getWidth();
            } else {
                sc = (DisplayUtils.getDisplaySize(context).x - 300) / (double) resizeBitmap.getHeight();
            }

            // Casting to int truncates each side; filter true smooths the scaled result.
            resizeBitmap = Bitmap.createScaledBitmap(resizeBitmap, (int) (resizeBitmap.getWidth() * sc), (int) (resizeBitmap.getHeight() * sc), true);

            return resizeBitmap;

        } catch (IllegalArgumentException e2) {
            // Reached on malformed Base64 or a non-image payload; returns the same bundled image
            // as the blank case.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.p05_img01, options);
        }
    }

    /**
     * コラボカードの削除
     */
    public static boolean removeMemberCard(Context context) {
        SharedPreferences sharedPreferences = sharedPreferences(context);

        // Only the image is removed; jiqooIDTime is left as it was.
        return sharedPreferences.edit().remove("colaboImg").commit();
    }

    /**
     * 起動判定の保存
     */
    public static boolean saveIsStartedSP(Context context, boolean value) {
        SharedPreferences sharedPreferences = sharedPreferences(context);

        return sharedPreferences.edit().putBoolean("started", value).commit();
    }

    /**
     * 起動判定の読込
     */
    public static boolean loadIsStartedSP(Context context) {
        SharedPreferences sharedPreferences = sharedPreferences(context);

        // Defaults to false, which NotificationsUtils treats as never started and so suppresses
        // the reminder.
        return sharedPreferences.getBoolean("started", false);
    }

    /**
     * コンテンツ利用日数の保存
     */
    public static boolean saveContentsTimesSP(Context context, String value) {
        SharedPreferences sharedPreferences = sharedPreferences(context);

        return sharedPreferences.edit().putString("contents_times", value).commit();
    }

    /**
     * コンテンツ利用日数の読込
     */
    public static String loadContentsTimesSP(Context context) {
        SharedPreferences sharedPreferences = sharedPreferences(context);

        return sharedPreferences.getString("contents_times", "");
    }
    /**
     * デバイストークンの保存
     */
    public static boolean saveDeviceTokenSP(Context context, String deviceToken) {

        SharedPreferences sharedPreferences = sharedPreferences(context);

        // Written by PushMessagingService.onNewToken whenever Firebase issues a new token.
        return sharedPreferences.edit().putString("device_token", deviceToken).commit();
    }

    /**
     * デバイストークンの読込
     */
    public static String loadDeviceTokenSP(Context context) {
        SharedPreferences sharedPreferences = sharedPreferences(context);

        // Empty string until the first token arrives.
        return sharedPreferences.getString("device_token", "");
    }

    /**
     * notification_idの保存
     */
    public static boolean saveNotificationIdSP(Context context, String notificationId) {

        SharedPreferences sharedPreferences = sharedPreferences(context);

        return sharedPreferences.edit().putString("notification_id", notificationId).commit();
    }

    /**
     * notification_idの読込
     */
    public static String loadNotificationIdSP(Context context) {

        SharedPreferences sharedPreferences = sharedPreferences(context);

        return sharedPreferences.getString("notification_id", "");
    }

    /**
     * 通知設定のアラート表示日時の保存
     */
    public static boolean saveNotificationAlertDateSP(Context context, long notificationAlertDate) {

        SharedPreferences sharedPreferences = sharedPreferences(context);

        // Epoch milliseconds; NotificationsUtils compares this with the current time to space
        // reminders 30 days apart.
        return sharedPreferences.edit().putLong("notification_alert_date", notificationAlertDate).commit();
    }

    /**
     * 通知設定のアラート表示日時の取得
     */
    public static long loadNotificationAlertDateSP(Context context) {

        SharedPreferences sharedPreferences = sharedPreferences(context);

        // 初回は0を返す
        return sharedPreferences.getLong("notification_alert_date", 0);
    }
}
