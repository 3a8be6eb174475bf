/*
 * Derives identifiers by hashing: an ID is the MD5 of a device UUID joined with the current
 * timestamp to the second, and any text can also be hashed with SHA-1. Both hashes go through one
 * helper that returns lowercase hex.
 */
package jp.garlaria.utils;

import android.content.Context;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImanaraIdUtils {

    /**
     * Imanara Idの作成
     */
    public static String generateImagaraID(Context context) {

        String uuid = UUIDUtils.id(context);

        Log.d("toEncryptedMD5", " uuid => " + uuid + " length => " + uuid.length());
        String nowDate = DateUtils.getYYYMMDDhhmmssNowYDateString();
        Log.d("toEncryptedMD5", " nowDate => " + nowDate + " length => " + nowDate.length());

        // The 14-digit timestamp makes calls in different seconds yield different IDs even on the
        // same device.
        return toEncryptedMD5(uuid + nowDate);
    }

    /**
     * MD5 へ変換
     */
    public static String toEncryptedMD5(String text) {
        return toEncryptedHashValue("MD5", text);
    }

    /**
     * SHA-1 へ変換
     */
    public static String toEncryptedSHA(String text) {
        return toEncryptedHashValue("SHA-1", text);
    }

    private static String toEncryptedHashValue(String name, String text) {
        MessageDigest mdA = null;
        try {
            mdA = MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // getBytes uses the platform default charset, so equal text only gives equal hashes under
        // the same charset.
        mdA.update(text.getBytes());
        StringBuilder hs = new StringBuilder();
        for (byte b : mdA.digest()) {
            // Two lowercase hex digits per byte: MD5 gives 32 characters, SHA-1 gives 40.
            hs.append(String.format("%02x", b));
        }
        String s = hs.toString();
        return s;
    }
}
