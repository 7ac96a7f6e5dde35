/*
 * Process-wide settings kept in public static fields with the defaults shown: service endpoints,
 * collection switches, exposure delays, splash behaviour and display limits. None of them are
 * final, so any code can overwrite them at runtime, and every later read sees the new value.
 */
package com.zenvero.advista.ut;

import java.util.ArrayList;
import java.util.List;

public class Constant {
    // 跟踪分析数据上传的服务地址
    public static String baseUrl = "https://logservice.example/logstores/client-events/track/";
    // 广告平台的服务地址: 初始化配置、竞价、激励校验
    public static String configUrl = "https://api.advista.example/sdk/config";
    public static String bidUrl = "https://api.advista.example/sdk/bid";
    public static String rewardUrl = "https://api.advista.example/sdk/reward";
    public static boolean debugEnabled = false;
    /**
     * Raw, untyped list shared by the whole process; nothing here limits what element types it
     * holds.
     */
    public static List cacheList = new ArrayList();
    // 曝光延时（毫秒）：插屏、信息流、开屏
    public static int interstitialExposureDelay = 1000;
    public static int feedsExposureDelay = 1000;
    public static int splashExposureDelay = 1000;
    // 开屏倒计时结束自动关闭的开关
    public static boolean splashAutoClose = true;
    // 开屏倒计时秒数
    public static int splashAutoCloseCountdown = 5;
    // 开屏摇一摇提示文案
    public static String splashShakeText;
    // 开屏点击提示文案
    public static String splashClickText;
    /**
     * The button texts stay null until the server's configuration sets them.
     */
    public static String rewardMoreText;
    // 激励视频摇一摇提示文案
    public static String rewardShakeText;
    /**
     * Like the other text fields without an initialiser, it starts as null.
     */
    public static String knowMoreText;
    /**
     * It has no initialiser, so it defaults to 0.0.
     */
    public static double minScale;
    /**
     * Defaults to true, as do all the collection switches below.
     */
    public static boolean uploadOnWifi = true;
    // 是否自动采集用户地理位置信息
    public static boolean collectLocation = true;
    // 是否自动采集设备信息
    public static boolean collectDeviceInfo = true;
    // 是否采集已安装应用列表
    public static boolean collectPackageList = true;
    // 是否自动采集应用信息
    public static boolean collectAppInfo = true;
    // 是否自动采集 app 的 crash 信息
    public static boolean collectCrashInfo = true;
    // 是否自动采集会话信息
    public static boolean collectSessionInfo = true;
    // 上报事件
    public static boolean collectEventInfo = true;
    // 信息流容器的最小宽度，占屏幕宽度的比例
    public static double minWidthRatio = 0.33;
    public static double sampleOffset = 0;
    /**
     * Both verboseLog and debugEnabled start false.
     */
    public static boolean verboseLog = false;
    // 是否为测试模式
    public static boolean testMode = false;

}
