package com.zenvero.advista.mob.ad.self;

/**
 * Reports whether loading a native feed ad succeeded or failed.
 */
public interface NativeAdListener {
    /**
     * 信息流广告加载成功回调
     *
     * @param dataList 广告数据
     */
    void onNativeFeedAdLoaded(NativeFeedsData dataList);

    /**
     * 广告加载失败回调
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    void onLoadError(int code, String msg);

}
