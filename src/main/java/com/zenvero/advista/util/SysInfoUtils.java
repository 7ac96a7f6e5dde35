/*
 * Reads system state through static calls. getNetworkType, getCarrier and getLocation catch
 * failures and return fallback values, while the disk sizes and the package list let exceptions
 * through. getNetworkType maps the active connection to a NetworkType. getLocation asks
 * DeviceUtils.adConfig first, so the host's choice decides whether the system is read at all. The
 * app list choice is exposed by canQueryInstalledPackages but not applied by getInstalledPackages,
 * so callers check it themselves.
 */
package com.zenvero.advista.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * System state for the bid request: network, carrier, disk, location and installed apps. The
 * location and the app list follow DeviceUtils.adConfig.
 */
public class SysInfoUtils {
    /**
     * Connection types as the bid request sends them (value).
     */
    public enum NetworkType {
        /**
         * value is the number sent, not the ordinal; the two match here, but reordering the
         * constants would not change what is sent.
         */
        UNKNOWN(0), ETHERNET(1), WIFI(2), CELLULAR_UNKNOWN(3), CELLULAR_2G(4), CELLULAR_3G(5), CELLULAR_4G(6), CELLULAR_5G(7);

        public final int value;

        NetworkType(int value) {
            this.value = value;
        }
    }

    public static NetworkType getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network, or one not yet connected, counts as UNKNOWN, not
            // CELLULAR_UNKNOWN.
            if (info == null || !info.isConnected()) {
                return NetworkType.UNKNOWN;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            }
            if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NetworkType.ETHERNET;
            }
            // Any other connection type is treated as cellular and classified by its subtype.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return NetworkType.CELLULAR_2G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NetworkType.CELLULAR_4G;
                case TelephonyManager.NETWORK_TYPE_NR:
                    return NetworkType.CELLULAR_5G;
                // Cellular with an unknown subtype is CELLULAR_UNKNOWN (value 3).
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return NetworkType.CELLULAR_UNKNOWN;
                default:
                    // Every subtype not listed falls to 3G; for example NETWORK_TYPE_UMTS yields
                    // CELLULAR_3G with value 5, as does any newer code.
                    return NetworkType.CELLULAR_3G;
            }
        } catch (Exception e) {
            // Also reached when the manager is null or the network-state permission is missing,
            // since both throw inside the try.
            return NetworkType.UNKNOWN;
        }
    }

    /**
     * The SIM operator's MCC+MNC as a decimal string, "0" when there is none.
     */
    public static String getCarrier(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = manager.getSimOperator();
            // An empty or non-digit operator becomes "0"; for example "46001" is returned as is.
            return !TextUtils.isEmpty(operator) && TextUtils.isDigitsOnly(operator) ? operator : "0";
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Bytes of the data partition.
     */
    public static long getTotalDiskSize() {
        // Not wrapped in try, so a StatFs failure reaches the caller.
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getAvailableDiskSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    /**
     * "lat,lng" of the last known location of any provider, "" when there is none or no permission.
     */
    public static String getLocation(Context context) {
        // With location disallowed, the host's geo string is returned unchanged and the system is
        // not asked.
        if (!DeviceUtils.adConfig.isCanGetGeo()) {
            return DeviceUtils.adConfig.getGeo();
        }
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers, in the manager's order; the first one with a fix wins, with
            // no check of age or accuracy.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    // Doubles print in Java's default form, for example "39.9,116.4".
                    return location.getLatitude() + "," + location.getLongitude();
                }
            }
        } catch (Exception e) {
            // no permission
        }
        // Reached when no enabled provider has a last fix or the lookup threw.
        return "";
    }

    /**
     * The context is unused; only the host's app list choice decides.
     */
    public static boolean canQueryInstalledPackages(Context context) {
        return DeviceUtils.adConfig.isCanGetAppList();
    }

    /**
     * Package names of the apps the user installed (system apps left out).
     */
    public static List<String> getInstalledPackages(PackageManager packageManager) {
        List<String> packages = new ArrayList<>();
        // The app list choice is not checked here, so the caller decides whether to call this.
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            // Keeps packages that have no application info as well as those without FLAG_SYSTEM;
            // updated system apps still carry FLAG_SYSTEM and are left out.
            if (info.applicationInfo == null || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                packages.add(info.packageName);
            }
        }
        return packages;
    }
}
