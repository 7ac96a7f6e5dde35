/*
 * Data model of the bid request, with no logic of its own. It carries media (app identity, SDK
 * version, personal-recommend flag), device (hardware, screen, ids, geo, network, storage and time
 * marks) and a list of impressions. Each impression names a slot, its scene, accepted interactions
 * and styles, and its size.
 */
package com.zenvero.advista.entity;

import java.util.List;

/**
 * The bid request AdRequest fills and serialises. Enums go on the wire as ordinal(), so the order
 * of their constants is part of the protocol.
 */
public class BidRequestEntity {
    public String apiVersion;
    public String requestId;
    public MediaObject media;
    public DeviceObject device;
    public List<ImpressionObject> impressions;

    /**
     * SpaceScene also carries an explicit value of 1 to 4 that differs from its ordinal of 0 to 3;
     * for example, feeds has ordinal 2 but value 3, so the two numbers must not be confused.
     */
    public enum SpaceScene {
        splash(1), interstitial(2), feeds(3), incentive(4);

        public final int value;

        SpaceScene(int value) {
            this.value = value;
        }
    }

    /**
     * On the wire, all is 0 and https is 1; inserting a constant before https would change what
     * https sends.
     */
    public enum AcceptNetworkProtocol { all, https }

    /**
     * mobile is 0 and pad is 1.
     */
    public enum DeviceType { mobile, pad }

    public enum OsType { android }

    public enum BidType { cpm }

    /**
     * deeplink is 0 and landing_url is 1.
     */
    public enum InteractionType { deeplink, landing_url }

    /**
     * any_image is 0 and any_video is 1.
     */
    public enum AdStyle { any_image, any_video }

    public static class MediaObject {
        public AppObject app;
        public String appId;
        public String sdkVersion;
        // 是否允许个性化推荐 (AdConfig.isUsePersonalRecommend)
        public boolean personalRecommend;
    }

    public static class AppObject {
        public String packageName;
        public String appVersion;
        public String appName;
        public AcceptNetworkProtocol acceptNetworkProtocol;
    }

    public static class DeviceObject {
        public DeviceType deviceType;
        public OsType osType;
        public String osVersion;
        public String model;
        public String brand;
        public String hmsVersion;
        public String appStoreVersion;
        public int screenWidth;
        public int screenHeight;
        public DeviceIds deviceIds;
        public List<String> installedPackages;
        public GeoObject geo;
        public String userAgent;
        public NetworkObject network;
        public int systemDiskSize;
        public int systemAvailableSize;
        public int systemMemorySize;
        public String bootMark;
        public String updateMark;
        public String birthTime;
        public String updateTime;
        public String bootTime;
        public String language;
    }

    /**
     * Keeps each raw id next to its MD5 form, so either can be filled independently.
     */
    public static class DeviceIds {
        public String imei;
        public String imeiMd5;
        public String androidId;
        public String androidIdMd5;
        public String oaid;
        public String oaidMd5;
        public String mac;
    }

    public static class GeoObject {
        public double lat;
        public double lng;
    }

    public static class NetworkObject {
        public int connectType;
        public int carrier;
        public String ipv4;
    }

    /**
     * Width and height are the slot's requested size, and the offsets and support lists are sent
     * as given.
     */
    public static class ImpressionObject {
        public String spaceId;
        public SpaceScene spaceScene;
        public String query;
        public BidType bidType;
        public List<Integer> offsets;
        public List<InteractionType> supportInteraction;
        public List<AdStyle> supportAdStyle;
        public int width;
        public int height;
    }
}
