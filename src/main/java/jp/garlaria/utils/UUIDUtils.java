/*
 * Gives the install a random UUID, stored in a private SharedPreferences file.
 */
package jp.garlaria.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UUIDUtils {

    private static final String SP_NAME = "UUID";
    private static final String KEY_UUID = "uuid";

    /**
     * The device's UUID: made on first use and kept in the app's preferences.
     */
    public static String id(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String uuid = sharedPreferences.getString(KEY_UUID, null);
        // Only the first call writes. commit saves synchronously, so the id is stored before it is
        // returned, and later calls read the same value.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sharedPreferences.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
