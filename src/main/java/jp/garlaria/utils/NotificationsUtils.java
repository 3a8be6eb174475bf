/*
 * Decides whether to remind the user that notifications are off. The permission check reads the
 * hidden OP_POST_NOTIFICATION op from AppOpsManager by reflection and asks checkOpNoThrow whether
 * it is allowed for this app's uid and package. The reminder trigger combines that check with the
 * started flag and a last-shown timestamp kept in SharedPreferencesUtils, firing the first time
 * and then at most once every 30 days.
 */
package jp.garlaria.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

public class NotificationsUtils {

    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    /**
     * 通知が有効か
     */
    public static boolean isNotificationEnabled(Context context) {

        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass = null;
        try {
            // Reflection is used because checkOpNoThrow with an int op, and OP_POST_NOTIFICATION,
            // are not public API members.
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE,
                    Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // The field is static, so the argument passed to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; any other mode returns false.
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Reached after any of the caught reflection failures, so a failed check reports
        // notifications as disabled.
        return false;
    }

    /**
     * 通知が無効化表示するトリガーを作成
     */
    public static boolean isNotificationAlert(Context context) {

        Calendar now = Calendar.getInstance();
        long currentTime = now.getTimeInMillis();
        // 1度も起動:false
        if (!SharedPreferencesUtils.loadIsStartedSP(context)) {
            return false;
        }
        // 通知有効:false
        if (isNotificationEnabled(context)) {
            return false;
        }
        // 一度も表示:true
        if (SharedPreferencesUtils.loadNotificationAlertDateSP(context) == 0) {
            SharedPreferencesUtils.saveNotificationAlertDateSP(context, currentTime);
            return true;
        }

        long beforeTime = SharedPreferencesUtils.loadNotificationAlertDateSP(context);

        int count = DateUtils.diffDays(currentTime, beforeTime);
        Log.d("diffDays", " 差分 " + count + " 現在 " + currentTime + " 前回表示 " + beforeTime);

        // 30日(一ヶ月)経過後:true
        if (30 <= count) {
            SharedPreferencesUtils.saveNotificationAlertDateSP(context, currentTime);
            return true;
        }

        return false;
    }
}
