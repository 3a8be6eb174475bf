/*
 * Static helpers that read the current time as a formatted string, a Date or epoch milliseconds,
 * render a Date as a Japanese year-month-day string with weekday, and count whole days between two
 * millisecond timestamps.
 */
package jp.garlaria.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * 年月日時分秒取得
     */
    public static String getYYYMMDDhhmmssNowYDateString() {

        // Produces 14 digits on a 24-hour clock, in the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        return sdf.format(new Date());
    }
    /**
     * 日時取得
     */
    public static Date getNowDate() {
        Date d = new Date(System.currentTimeMillis());
        return d;
    }

    /**
     * 日時取得 文字列扱い
     */
    public static String getNowDateString() {
        // Epoch milliseconds as a plain decimal string.
        return System.currentTimeMillis() + "";
    }
    /**
     * Date→文字列 において日付のみの変換
     */
    public static String convertToStringDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January reads 0 and becomes 1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String week = null;
        int cal_week = cal.get(Calendar.DAY_OF_WEEK);
        // Maps each of Calendar's seven weekday constants to one kanji, e.g. SUNDAY to 日.
        switch (cal_week) {
            case Calendar.SUNDAY:
                week = "日";
                break;
            case Calendar.MONDAY:
                week = "月";
                break;
            case Calendar.TUESDAY:
                week = "火";
                break;
            case Calendar.WEDNESDAY:
                week = "水";
                break;
            case Calendar.THURSDAY:
                week = "木";
                break;
            case Calendar.FRIDAY:
                week = "金";
                break;
            case Calendar.SATURDAY:
                week = "土";
                break;
        }
        return year + "年" + month + "月" + day + "日 (" + week + ")";
    }

    /**
     * 二つの日付の差を返す
     *
     * @param currentDate 基準日時 (ミリ秒)
     * @param beforeDate  前回日時 (ミリ秒)
     */
    public static int diffDays(long currentDate, long beforeDate) {
        // Divides by 86,400,000 ms per day and truncates toward zero, e.g. a gap of 47 hours gives
        // 1; a beforeDate later than currentDate gives zero or a negative count.
        return (int) ((currentDate - beforeDate) / (60 * 60 * 24 * 1000));
    }

    public static String getJiqooIDDate() {
        // Minute precision; SharedPreferencesUtils stores this as the scan or card timestamp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(new Date());
    }

}
