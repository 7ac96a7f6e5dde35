package com.zenvero.advista.ut;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide settings: every field is static and non-final, so any caller can change them at
 * runtime.
 */
public class Constant {
    // 跟踪分析数据上传的服务地址
    public static String baseUrl = "https://logservice.example/logstores/client-events/track/";
    // 广告平台的服务地址: 初始化配置、竞价、激励校验
    public static String configUrl = "https://api.advista.example/sdk/config";
    public static String bidUrl = "https://api.advista.example/sdk/bid";
    public static String rewardUrl = "https://api.advista.example/sdk/reward";
    public static boolean debugEnabled = false;
    /**
     * Raw, unsynchronized list shared by the whole process.
     */
    public static List cacheList = new ArrayList();
    public static int maxCacheSize = 1000;
    public static int maxLogCount = 1000;
    public static int maxBatchSize = 1000;
    // 上传开关
    public static boolean sendEnabled = true;
    // 上传重试次数
    public static int retryCount = 5;
    // 用户 ID
    public static String userId;
    // 设备 ID
    public static String deviceId;
    /**
     * userId, deviceId, appKey and channel stay null until something assigns them.
     */
    public static String appKey;
    // 用户渠道
    public static String channel;
    public static String knowMoreText;
    public static double minScale;
    public static boolean uploadOnWifi = true;
    // 是否自动采集用户地理位置信息
    public static boolean collectLocation = true;
    // 是否自动采集设备信息
    public static boolean collectDeviceInfo = true;
    // 是否自动采集网络情况
    public static boolean collectNetworkInfo = true;
    // 是否自动采集应用信息
    public static boolean collectAppInfo = true;
    // 是否自动采集 app 的 crash 信息
    public static boolean collectCrashInfo = true;
    // 是否自动采集会话信息
    public static boolean collectSessionInfo = true;
    // 上报事件
    public static boolean collectEventInfo = true;
    // 采样率
    public static double sampleRate = 0.33;
    public static double sampleOffset = 0;
    public static boolean verboseLog = false;
    // 是否为测试模式
    public static boolean testMode = false;

}
