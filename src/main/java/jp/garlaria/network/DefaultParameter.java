/*
 * Builds the common string map sent with server requests: stored identifiers, OS and device
 * details, the app's version name, a carrier id and the last known location. Latitude and
 * longitude each run their own lookup, through the same provider choice and permission check, so a
 * fix can change between the two reads. A value that cannot be found becomes an empty string for
 * location and the version name.
 */
package jp.garlaria.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

import jp.garlaria.consts.CarrierCode;
import jp.garlaria.utils.SharedPreferencesUtils;

public class DefaultParameter {
    /**
     * Each call returns a new mutable map, so callers can add entries without affecting other
     * requests. "career" holds the carrier id and "user_id" the stored user id.
     */
    public static Map<String, String> createDefaultParameter(Context context) {
        Map<String, String> parameter = new HashMap<>();
        parameter.put("app_id", getAppId(context));
        parameter.put("os_type", getOSType());
        parameter.put("os_version", getOSVersion());
        parameter.put("device_name", getDeviceName());
        parameter.put("app_version", getAppVersion(context));
        parameter.put("career", getCareer(context));
        parameter.put("device_token", getDeviceToken(context));
        parameter.put("lat", getLat(context));
        parameter.put("lon", getLon(context));
        parameter.put("user_id", getJiqooId(context));

        return parameter;
    }

    private static String getAppId(Context context) {
        return SharedPreferencesUtils.loadAppIDSP(context);
    }

    private static String getOSType() {
        // Fixed value sent as os_type on every request.
        return "2";
    }

    private static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    private static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Public so other classes can read the version name; it returns an empty string if the package
     * lookup fails.
     */
    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * The SIM operator string, the MCC and MNC digits, is mapped to a CarrierCode, and that code's
     * numeric id is sent as text.
     */
    private static String getCareer(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getSimOperator();
        CarrierCode carrierCode = CarrierCode.getCarrierCode(operator);
        return String.valueOf(carrierCode.getId());
    }

    private static String getDeviceToken(Context context) {
        return SharedPreferencesUtils.loadDeviceTokenSP(context);
    }

    private static String getLat(Context context) {
        Location location = getLoation(context);

        // Empty string rather than null when no fix is available, so the lat entry is always
        // present.
        if(location == null) return "";
        return String.valueOf(location.getLatitude());
    }

    private static String getLon(Context context) {
        Location location = getLoation(context);

        if(location == null) return "";
        return String.valueOf(location.getLongitude());
    }

    /**
     * When both the GPS and network providers are on, network is chosen. GPS is used only when it
     * is the only provider enabled, and null is returned when neither is.
     */
    private static Location getLoation(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        String provider;

        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else {
                provider = LocationManager.GPS_PROVIDER;
            }
        } else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            return null;
        }

        // Permissionは許可されているか？
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Neither fine nor coarse permission is granted. Returning null leaves lat and lon
            // empty instead of failing the request.
            return null;
        }
        // Reads only a cached fix and never requests a new one, so the result can be stale or null
        // even when a provider is enabled.
        return locationManager.getLastKnownLocation(provider);
    }

    private static String getJiqooId(Context context) {
        return SharedPreferencesUtils.loadJiqooID(context);
    }
}
