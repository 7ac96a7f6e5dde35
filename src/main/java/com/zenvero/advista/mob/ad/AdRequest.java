package com.zenvero.advista.mob.ad;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenvero.advista.entity.BidRequestEntity;
import com.zenvero.advista.log.ALog;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.ut.Constant;
import com.zenvero.advista.util.DeviceUtils;
import com.zenvero.advista.util.Format;
import com.zenvero.advista.util.PreferenceUtils;
import com.zenvero.advista.util.SysInfoUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON bodies for ad requests: a flat device summary, and a bid request whose enum
 * fields go out as ordinal numbers.
 */
public class AdRequest {
    /**
     * Any exception is logged and the partly filled object is still returned, so a caller can get
     * an object that lacks the later keys.
     */
    public static JSONObject buildDeviceInfo(Application application, String appId) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("appId", appId);
            jsonObj.put("package", application.getPackageName());
            jsonObj.put("imei", DeviceUtils.getImei(application));
            // The hash is taken only for a non-empty IMEI. Otherwise imei_md5 is written as an
            // empty string, so the key is always present.
            if (!TextUtils.isEmpty(DeviceUtils.getImei(application))) {
                jsonObj.put("imei_md5", Format.md5(DeviceUtils.getImei(application)));
            }else {
                jsonObj.put("imei_md5", "");
            }
            jsonObj.put("android_id", DeviceUtils.getAndroidId(application));
            jsonObj.put("oaid", DeviceUtils.getOaid());
            // Same rule as the IMEI: oaid_md5 is an empty string rather than a hash when no OAID
            // is available.
            if (!TextUtils.isEmpty(DeviceUtils.getOaid())) {
                jsonObj.put("oaid_md5", Format.md5(DeviceUtils.getOaid()));
            }else {
                jsonObj.put("oaid_md5", "");
            }
            jsonObj.put("ipv4", DeviceUtils.getIpv4());
            jsonObj.put("ua", DeviceUtils.getUserAgent(application));
            jsonObj.put("model", Build.MODEL);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logException("AdRequest", e);
        }
        return jsonObj;
    }



    /**
     * The width and height arguments are in dp and are used only for the feeds scene. A value of
     * zero or less falls back to the screen size in pixels. The result comes from entityToJson, so
     * a serialization failure yields a partial object.
     */
    public static JSONObject buildBidRequest(Context context,
                                             String requestID,
                                             String spaceID,
                                             BidRequestEntity.SpaceScene spaceScene,
                                             int width,
                                             int height) {
        BidRequestEntity requestEntity = new BidRequestEntity();
        requestEntity.apiVersion = "2";
        requestEntity.requestId = requestID;

        BidRequestEntity.MediaObject media = new BidRequestEntity.MediaObject();

        BidRequestEntity.AppObject app = new BidRequestEntity.AppObject();
        // With the debug flag set, the app's identity comes from DeviceUtils values instead of the
        // package manager.
        if (Constant.debugEnabled) {
            app.packageName = DeviceUtils.getAppInfo("app_package");
            app.appVersion = DeviceUtils.getAppInfo("ver");
            app.appName = DeviceUtils.getAppInfo("app_name");
        } else {
            String packageName = null;
            // Each lookup has its own try block, so a failure leaves only that field null. A null
            // put into a JSONObject removes the key, so package_name or app_version is then
            // missing from the output.
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                packageName = packageInfo.packageName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            app.packageName = packageName;
            String versionName = null;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            app.appVersion = versionName;
            app.appName = DeviceUtils.getAppInfo("local_app_name");
        }

        BidRequestEntity.AcceptNetworkProtocol acceptNetworkProtocol = BidRequestEntity.AcceptNetworkProtocol.all;
        try {
            // If the app does not allow cleartext traffic, only https is accepted. If the lookup
            // throws, the value stays at all.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo == null || (applicationInfo.flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) == 0) {
                acceptNetworkProtocol = BidRequestEntity.AcceptNetworkProtocol.https;
            } else {
                acceptNetworkProtocol = BidRequestEntity.AcceptNetworkProtocol.all;
            }
        } catch (Exception e) {
            e.printStackTrace();
            acceptNetworkProtocol = BidRequestEntity.AcceptNetworkProtocol.all;
        }
        app.acceptNetworkProtocol = acceptNetworkProtocol;

        media.app = app;

        // This is a shared static map. This method reads "appid" and "geo" from it.
        HashMap<String, String> appParams = DeviceUtils.appParams;

        media.appId = appParams.get("appid");

        // The SDK version sent to the server is fixed here and must be kept in step with releases.
        media.sdkVersion = "1.9.2";
        // Personalised ads stay on until the host's AdConfig turns them off.
        media.personalRecommend = DeviceUtils.adConfig.isUsePersonalRecommend();

        requestEntity.media = media;


        BidRequestEntity.DeviceObject device = new BidRequestEntity.DeviceObject();
        // The large and xlarge screen-size buckets count as pad. Everything smaller counts as
        // mobile.
        int screenLayoutSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isTablet = screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTablet) {
            device.deviceType = BidRequestEntity.DeviceType.pad;
        } else {
            device.deviceType = BidRequestEntity.DeviceType.mobile;
        }

        device.osType = BidRequestEntity.OsType.android;

        device.osVersion = Build.VERSION.RELEASE;

        device.model = Build.MODEL;

        device.brand = Build.BRAND;

        device.hmsVersion = DeviceUtils.getHmsVersion(context);

        device.appStoreVersion = DeviceUtils.getAppStoreVersion(context);

        // DisplayMetrics pixels follow the current orientation, so width and height swap when the
        // device is rotated.
        device.screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        device.screenHeight = context.getResources().getDisplayMetrics().heightPixels;


        BidRequestEntity.DeviceIds deviceIds = new BidRequestEntity.DeviceIds();
        device.deviceIds = deviceIds;

        deviceIds.imei = DeviceUtils.getImei(context);

        // Hashes are computed only for non-empty IDs. entityToJson repeats the same emptiness
        // checks when it decides which hash keys to write.
        if (!TextUtils.isEmpty(DeviceUtils.getImei(context))) {
            device.deviceIds.imeiMd5 = Format.md5(device.deviceIds.imei);
        }

        device.deviceIds.androidId = DeviceUtils.getAndroidId(context);

        if (!TextUtils.isEmpty(DeviceUtils.getAndroidId(context))) {
            device.deviceIds.androidIdMd5 = Format.md5(device.deviceIds.androidId);
        }

        device.deviceIds.oaid = DeviceUtils.getOaid();

        if (!TextUtils.isEmpty(DeviceUtils.getOaid())) {
            device.deviceIds.oaidMd5 = Format.md5(device.deviceIds.oaid);
        }

        device.deviceIds.mac = DeviceUtils.getMac(context);

        if (Constant.collectPackageList) {
            // The package list is loaded at most once per process. After the first load the flag
            // is set, so an empty result is not queried again. Each request gets its own copy of
            // the shared list.
            if (DeviceUtils.installedPackages.isEmpty() && !DeviceUtils.installedPackagesLoaded && SysInfoUtils.canQueryInstalledPackages(context)) {
                DeviceUtils.installedPackages = SysInfoUtils.getInstalledPackages(context.getPackageManager());
                DeviceUtils.installedPackagesLoaded = true;
            }
            device.installedPackages = new ArrayList<>(DeviceUtils.installedPackages);
        }

        // Geo is attached whenever a location status exists, even if no coordinates could be
        // parsed below.
        if (!TextUtils.isEmpty(DeviceUtils.getLocationStatus(context))) {
            BidRequestEntity.GeoObject geo = new BidRequestEntity.GeoObject();
            try {
                // Without a usable custom location, fall back to the cached or system location
                boolean customGeoUsed = false;
                // The custom location is consulted only when location collection is off. The
                // DeviceUtils value is tried before the secure preference. The format is
                // "lat,lng": "31.23,121.47" gives lat 31.23 and lng 121.47.
                if (!Constant.collectLocation) {
                    String geoString = DeviceUtils.getValue("custom_geo");
                    if (TextUtils.isEmpty(geoString)) {
                        geoString = PreferenceUtils.getSecureValue("custom_geo", "");
                    }
                    if (!TextUtils.isEmpty(geoString)) {
                        if (geoString.contains(",")) {
                            customGeoUsed = true;
                            String[] latLng = geoString.split(",");
                            geo.lat = Double.parseDouble(latLng[0]);
                            geo.lng = Double.parseDouble(latLng[1]);
                        }
                    }
                }
                if (!customGeoUsed) {
                    // The "geo" entry in appParams serves as a cache. When it is null, the system
                    // location is read and stored back with DeviceUtils.putValue.
                    String geoString = appParams.get("geo");
                    if (geoString == null) {
                        geoString = SysInfoUtils.getLocation(context);
                        if (!TextUtils.isEmpty(geoString)) {
                            DeviceUtils.putValue("geo", geoString);
                            if (geoString.contains(",")) {
                                String[] latLng = geoString.split(",");
                                geo.lat = Double.parseDouble(latLng[0]);
                                geo.lng = Double.parseDouble(latLng[1]);
                            }
                        }
                    } else if (geoString.contains(",")) {
                        String[] latLng = geoString.split(",");
                        geo.lat = Double.parseDouble(latLng[0]);
                        geo.lng = Double.parseDouble(latLng[1]);
                    }
                }
            } catch (Exception e) {
                LogUtils.logException("DeviceUtils", e);
            }
            device.geo = geo;
        }

        device.userAgent = DeviceUtils.getUserAgent(context);

        BidRequestEntity.NetworkObject network = new BidRequestEntity.NetworkObject();
        network.connectType = SysInfoUtils.getNetworkType(context).value;
        // getCarrier must return a decimal string. A non-numeric value throws
        // NumberFormatException, which is not caught in this method.
        network.carrier = Integer.parseInt(SysInfoUtils.getCarrier(context));
        network.ipv4 = DeviceUtils.getIpv4();

        ArrayList<String> ipv6Addresses = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            while (nets.hasMoreElements()) {
                NetworkInterface netint = nets.nextElement();
                if (netint.isUp() && !netint.isLoopback()) {
                    for (InterfaceAddress addr : netint.getInterfaceAddresses()) {
                        InetAddress inetAddress = addr.getAddress();
                        if (inetAddress instanceof Inet6Address) {
                            ipv6Addresses.add(inetAddress.getHostAddress());
                        }
                    }
                }
            }
        } catch (SocketException e) {
            ALog.error("ADVISTA", "Error getting IPv6 addresses", e);
        } catch (Exception e) {
            ALog.error("ADVISTA", "Unexpected error getting IPv6 addresses", e);
        }

        device.network = network;

        // The result of the division is cast to int, and the cast wraps if the quotient exceeds
        // Integer.MAX_VALUE.
        device.systemDiskSize = (int) (SysInfoUtils.getTotalDiskSize() / 1024);

        device.systemAvailableSize = (int) (SysInfoUtils.getAvailableDiskSize() / 1024);

        // The device's total RAM in KB.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        device.systemMemorySize = (int) (memoryInfo.totalMem / 1024);

        device.bootMark = DeviceUtils.getBootMark();

        device.updateMark = DeviceUtils.getUpdateMark();


        // Nanoseconds since boot, sent as a string. updateTime is the build's timestamp in
        // milliseconds.
        device.birthTime = SystemClock.elapsedRealtimeNanos() + "";
        device.updateTime = Build.TIME + "";

        // Wall-clock milliseconds minus the time since boot. With now = 10,000,000 and elapsed =
        // 3,600,000, bootTime is 6,400,000. The value shifts if the user changes the clock.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        device.bootTime = bootTime + "";

        device.language = Locale.getDefault().getLanguage();

        requestEntity.device = device;


        BidRequestEntity.ImpressionObject impression = new BidRequestEntity.ImpressionObject();
        impression.spaceId = spaceID;

        impression.spaceScene = spaceScene;

        impression.query = "";

        impression.bidType = BidRequestEntity.BidType.cpm;

        // There is exactly one impression, at offset 0.
        impression.offsets = Collections.singletonList(0);

        impression.supportInteraction = Arrays.asList(
                BidRequestEntity.InteractionType.deeplink,
                BidRequestEntity.InteractionType.landing_url
        );

        impression.supportAdStyle = Arrays.asList(
                BidRequestEntity.AdStyle.any_image,
                BidRequestEntity.AdStyle.any_video
        );

        // Non-feed scenes always request a full-screen size.
        if (spaceScene != BidRequestEntity.SpaceScene.feeds) {
            impression.width = device.screenWidth;
            impression.height = device.screenHeight;
        } else {
            if (width > 0) {
                // Converts dp to pixels with rounding: 300 dp at density 2.625 gives 787.5 + 0.5 =
                // 788.
                impression.width = (int) (width * context.getResources().getDisplayMetrics().density + 0.5f);
            } else {
                impression.width = device.screenWidth;
            }

            if (height > 0) {
                impression.height = (int) (height * context.getResources().getDisplayMetrics().density + 0.5f);
            } else {
                impression.height = device.screenHeight;
            }
        }

        requestEntity.impressions = Collections.singletonList(impression);


        return entityToJson(requestEntity);
    }


    /**
     * Enums are written as ordinal(), so reordering enum constants changes the values on the wire.
     * Any exception, including a null nested object, ends serialization and returns whatever was
     * built so far.
     */
    public static JSONObject entityToJson(BidRequestEntity bidRequestEntity) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("api_version", bidRequestEntity.apiVersion);

            jsonObj.put("request_id", bidRequestEntity.requestId);

            JSONObject mediaObj = new JSONObject();
            JSONObject appObj = new JSONObject();
            appObj.put("package_name", bidRequestEntity.media.app.packageName);
            appObj.put("app_version", bidRequestEntity.media.app.appVersion);
            appObj.put("app_name", bidRequestEntity.media.app.appName);
            appObj.put("accept_network_protocol", bidRequestEntity.media.app.acceptNetworkProtocol.ordinal());
            mediaObj.put("app", appObj);
            mediaObj.put("app_id", bidRequestEntity.media.appId);
            mediaObj.put("sdk_version", bidRequestEntity.media.sdkVersion);
            mediaObj.put("personal_recommend", bidRequestEntity.media.personalRecommend);
            jsonObj.put("media", mediaObj);


            JSONObject deviceObj = new JSONObject();
            deviceObj.put("device_type", bidRequestEntity.device.deviceType.ordinal());
            deviceObj.put("os_type", bidRequestEntity.device.osType.ordinal());
            deviceObj.put("os_version", bidRequestEntity.device.osVersion);
            deviceObj.put("model", bidRequestEntity.device.model);
            deviceObj.put("brand", bidRequestEntity.device.brand);
            deviceObj.put("hms_version", bidRequestEntity.device.hmsVersion);
            deviceObj.put("appStore_version", bidRequestEntity.device.appStoreVersion);
            deviceObj.put("screen_width", bidRequestEntity.device.screenWidth);
            deviceObj.put("screen_height", bidRequestEntity.device.screenHeight);

            if (bidRequestEntity.device.installedPackages != null) {
                JSONArray arrayObj = new JSONArray();
                for (String packageName : bidRequestEntity.device.installedPackages) {
                    arrayObj.put(packageName);
                }
                deviceObj.put("installed_packages", arrayObj);
            }

            if (bidRequestEntity.device.geo != null) {
                JSONObject geoObj = new JSONObject();
                geoObj.put("lat", bidRequestEntity.device.geo.lat);
                geoObj.put("lng", bidRequestEntity.device.geo.lng);
                deviceObj.put("geo", geoObj);
            }

            deviceObj.put("user_agent", bidRequestEntity.device.userAgent);
            JSONObject deviceIDObj = new JSONObject();

            // The imei keys are written only for a non-empty IMEI. android_id and oaid are always
            // put, and are dropped only when they are null.
            if (!TextUtils.isEmpty(bidRequestEntity.device.deviceIds.imei)) {
                deviceIDObj.put("imei", bidRequestEntity.device.deviceIds.imei);
                deviceIDObj.put("imei_md5", bidRequestEntity.device.deviceIds.imeiMd5);
            }
            deviceIDObj.put("android_id", bidRequestEntity.device.deviceIds.androidId);
            if (!TextUtils.isEmpty(bidRequestEntity.device.deviceIds.androidId)) {
                deviceIDObj.put("android_id_md5", bidRequestEntity.device.deviceIds.androidIdMd5);
            }

            deviceIDObj.put("oaid", bidRequestEntity.device.deviceIds.oaid);
            if (!TextUtils.isEmpty(bidRequestEntity.device.deviceIds.oaid)) {
                deviceIDObj.put("oaid_md5", bidRequestEntity.device.deviceIds.oaidMd5);
            }
            // The MAC address goes on the device object, not inside device_ids.
            if (!TextUtils.isEmpty(bidRequestEntity.device.deviceIds.mac)) {
                deviceObj.put("mac", bidRequestEntity.device.deviceIds.mac);
            }
            deviceObj.put("device_ids", deviceIDObj);
            JSONObject networkObj = new JSONObject();
            networkObj.put("connect_type", bidRequestEntity.device.network.connectType);
            networkObj.put("carrier", bidRequestEntity.device.network.carrier);
            networkObj.put("ipv4", bidRequestEntity.device.network.ipv4);

            deviceObj.put("network", networkObj);
            deviceObj.put("system_disk_size", bidRequestEntity.device.systemDiskSize);
            deviceObj.put("system_available_size", bidRequestEntity.device.systemAvailableSize);
            deviceObj.put("system_memory_size", bidRequestEntity.device.systemMemorySize);
            deviceObj.put("boot_mark", bidRequestEntity.device.bootMark);
            deviceObj.put("update_mark", bidRequestEntity.device.updateMark);
            deviceObj.put("birth_time", bidRequestEntity.device.birthTime);
            deviceObj.put("update_time", bidRequestEntity.device.updateTime);
            deviceObj.put("boot_time", bidRequestEntity.device.bootTime);
            deviceObj.put("language", bidRequestEntity.device.language);
            jsonObj.put("device", deviceObj);

            JSONArray imprArray = new JSONArray();
            for (BidRequestEntity.ImpressionObject impression : bidRequestEntity.impressions) {
                JSONObject imprObj = new JSONObject();
                imprObj.put("space_id", impression.spaceId);
                imprObj.put("space_scene", impression.spaceScene.ordinal());
                imprObj.put("query", impression.query);
                imprObj.put("bid_type", impression.bidType.ordinal());
                // Bid floors are always sent as 0.
                imprObj.put("cpm_bid_floor", 0);
                imprObj.put("cpc_bid_floor", 0);
                JSONArray offset = new JSONArray();
                for (Integer offsetValue : impression.offsets) {
                    offset.put(offsetValue);
                }
                imprObj.put("offsets", offset);

                JSONArray type = new JSONArray();
                for (BidRequestEntity.InteractionType interaction : impression.supportInteraction) {
                    type.put(interaction.ordinal());
                }
                imprObj.put("support_interaction", type);

                JSONArray style = new JSONArray();
                for (BidRequestEntity.AdStyle adStyle : impression.supportAdStyle) {
                    style.put(adStyle.ordinal());
                }
                imprObj.put("support_ad_style", style);

                // These are pixel values, already converted in buildBidRequest.
                imprObj.put("w", impression.width);
                imprObj.put("h", impression.height);
                imprArray.put(imprObj);
            }
            jsonObj.put("impressions", imprArray);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logException("AdRequest", e);
        }
        return jsonObj;
    }
}
