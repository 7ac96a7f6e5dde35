package com.zenvero.advista.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import com.zenvero.advista.sdk.AdConfig;
import com.zenvero.advista.sdk.AdvistaSdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and app values for the requests and the log records. Each identifier is read from the
 * system only while the saved AdConfig allows it; otherwise the AdConfig's own value stands in.
 */
public class DeviceUtils {
    /**
     * Privacy choices of the host (AdvistaSdk.saveCustomParams); everything is allowed until then.
     */
    public static AdConfig adConfig = new AdConfig() {};
    public static Context context;
    /**
     * Values kept for the requests: "appid", the cached location "geo", "custom_geo".
     */
    public static final HashMap<String, String> appParams = new HashMap<>();
    public static List<String> installedPackages = new ArrayList<>();
    public static boolean installedPackagesLoaded;
    public static String userAgent;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        PreferenceUtils.init(context);
    }

    /**
     * Saves the host's choices and drops what was read under the previous ones.
     */
    public static void setAdConfig(AdConfig config) {
        adConfig = config;
        installedPackages = new ArrayList<>();
        installedPackagesLoaded = false;
        appParams.remove("geo");
    }

    public static String getValue(String key) {
        return appParams.get(key);
    }

    public static void putValue(String key, String value) {
        appParams.put(key, value);
    }

    public static String getString(String key) {
        return PreferenceUtils.getString(key, "");
    }

    public static void putString(String key, String value) {
        PreferenceUtils.putString(key, value);
    }

    /**
     * "local_app_name" is the app's own label; other keys ("app_package", "ver", "app_name") are
     * the replacements saved from the configuration.
     */
    public static String getAppInfo(String key) {
        if ("local_app_name".equals(key)) {
            return context == null ? "" : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return getString(key);
    }

    public static String getImei(Context context) {
        if (!adConfig.isCanGetImei()) {
            return adConfig.getImei();
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager.getImei() : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        if (!adConfig.isCanGetAndroidId()) {
            return adConfig.getAndroidId();
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * Android has no system call for the OAID (it comes from the vendor's service), so the host's
     * value is used.
     */
    public static String getOaid() {
        return adConfig.getOaid();
    }

    /**
     * The Wi-Fi MAC; it needs both the MAC and the Wi-Fi state choice.
     */
    public static String getMac(Context context) {
        if (!adConfig.isCanGetMac() || !adConfig.isCanGetWifiState()) {
            return adConfig.getMac();
        }
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = manager.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Empty when location may not be used (and the host gave none) or no location permission is
     * granted.
     */
    public static String getLocationStatus(Context context) {
        if (!adConfig.isCanGetGeo()) {
            return adConfig.getGeo();
        }
        boolean granted = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return granted ? "1" : "";
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback.
     */
    public static String getIpv4() {
        try {
            for (NetworkInterface net : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (net.isUp() && !net.isLoopback()) {
                    for (InetAddress address : Collections.list(net.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // no address
        }
        return "";
    }

    /**
     * The WebView user agent, read once and kept in the secure preferences for the GET requests.
     */
    public static String getUserAgent(Context context) {
        if (DeviceUtils.context == null) {
            init(context);
        }
        if (userAgent == null) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent", "");
            }
            PreferenceUtils.putSecureValue("ua", userAgent);
        }
        return userAgent;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getHmsVersion(Context context) {
        return getVersionCode(context, "com.huawei.hwid");
    }

    public static String getAppStoreVersion(Context context) {
        return getVersionCode(context, "com.huawei.appmarket");
    }

    public static String getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode + "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The kernel's id of the current boot.
     */
    public static String getBootMark() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/sys/kernel/random/boot_id"))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The last change of the system's data folder, which moves with system updates.
     */
    public static String getUpdateMark() {
        long time = new File("/data/data").lastModified();
        return time == 0 ? "" : time + "";
    }

    /**
     * The device part of a log record (the keys AdvistaCrashHandler sends too) with its stage.
     */
    public static JSONObject getDeviceJson(Context context, int stage) throws JSONException {
        if (DeviceUtils.context == null) {
            init(context);
        }
        JSONObject json = new JSONObject();
        json.put("appid", getValue("appid"));
        json.put("androidId", getAndroidId(context));
        json.put("apppackage", context.getPackageName());
        json.put("sdkver", AdvistaSdk.geVersion());
        json.put("make", getManufacturer());
        json.put("model", Build.MODEL);
        json.put("brand", Build.BRAND);
        json.put("osv", Build.VERSION.RELEASE);
        json.put("stage", stage + "");
        return json;
    }
}
