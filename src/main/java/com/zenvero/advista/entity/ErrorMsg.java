/*
 * Translates internal numeric codes into public error codes and those into Chinese messages, then
 * reports them to an AdListener. Both tables are filled once in the static initializer.
 * getErrorCode scans the first map for the list containing a code and falls back to 60010.
 * getErrorMessage and notifyLoadError build on it, while notifyLoadErrorByCode skips translation.
 */
package com.zenvero.advista.entity;

import android.text.TextUtils;

import com.zenvero.advista.mob.ad.listener.AdListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ErrorMsg {
    /**
     * No internal code appears in two lists, so the HashMap's unspecified key order cannot change
     * which public code a lookup returns; adding a code to a second list would make the result
     * order-dependent.
     */
    public static final HashMap<Integer, List<Integer>> codeToInternalCodes = new HashMap<>();
    /**
     * Keys such as 10002, 60008, 60011 and the 7000x codes are never produced by getErrorCode, so
     * within this class only notifyLoadErrorByCode reaches them.
     */
    public static final HashMap<Integer, String> codeToMessages = new HashMap<>();

    static {
        codeToInternalCodes.put(10001, Arrays.asList(
                3,
                4));
        codeToInternalCodes.put(60001, Arrays.asList(
                1,
                10,
                12,
                13,
                14,
                15,
                18,
                19,
                22,
                23,
                24,
                25,
                26,
                27,
                29,
                30,
                31,
                32,
                33,
                36
        ));
        codeToInternalCodes.put(60012, Arrays.asList(
                28
        ));
        codeToInternalCodes.put(60002, Arrays.asList(
                2,
                21
        ));
        codeToInternalCodes.put(60003, Arrays.asList(
                20
        ));
        codeToInternalCodes.put(60004, Arrays.asList(
                11
        ));
        codeToInternalCodes.put(60005, Arrays.asList(
                5
        ));
        codeToInternalCodes.put(60007, Arrays.asList(
                34
        ));
        codeToInternalCodes.put(60006, Arrays.asList(
                35
        ));
        codeToInternalCodes.put(60009, Arrays.asList(
                16
        ));
        codeToInternalCodes.put(60010, Arrays.asList(
                17
        ));


        
        codeToMessages.put(10001, "初始化失败");
        codeToMessages.put(10002, "sdk已经初始化");
        codeToMessages.put(10003, "sdk未初始化");
        codeToMessages.put(60001, "无广告填充");
        codeToMessages.put(60012, "应用配置不存在");
        codeToMessages.put(60002, "应用ID或代码位ID不存在");
        codeToMessages.put(60003, "代码位ID为空");
        codeToMessages.put(60004, "应用或代码位ID不合法");
        codeToMessages.put(60005, "代码位ID不合法");
        codeToMessages.put(60006, "应用或代码位ID不匹配");
        codeToMessages.put(60007, "代码位类型不匹配");
        codeToMessages.put(60008, "代码位请求尺寸不能为空");
        codeToMessages.put(60009, "加载超时");
        codeToMessages.put(60010, "其他异常，请联系技术人员");
        codeToMessages.put(60011, "AdListener对象为空");
        codeToMessages.put(70001, "viewGroup为空");
        codeToMessages.put(70002, "广告超时");
        codeToMessages.put(70003, "请将原生广告添加到viewGroup中");
        codeToMessages.put(70004, "原生广告容器太小，无法展示");
        codeToMessages.put(70005, "广告已被销毁");
        codeToMessages.put(70006, "广告已展示");
        codeToMessages.put(70007, "广告渲染类型不匹配");
        codeToMessages.put(70008, "请将激励视频广告添加到Activity中");
        codeToMessages.put(70009, "Activity已销毁");
    }

    public static int getErrorCode(int code) {
        // Linear scan over every key and its list: getErrorCode(21) returns 60002, while 6, 7, 8
        // and 9 sit in no list and fall through to 60010.
        for (Integer key : codeToInternalCodes.keySet()) {
            List<Integer> internalCodes = codeToInternalCodes.get(key);
            if (internalCodes != null && internalCodes.contains(code)) {
                return key;
            }
        }
        return 60010;
    }

    public static String getErrorMessage(int code) {
        // Example: 28 maps to 60012, which gives 应用配置不存在.
        int errorCode = getErrorCode(code);
        String message = codeToMessages.get(errorCode);
        // Every key in codeToInternalCodes plus 60010 has a message, so this fallback applies only if
        // the maps are changed.
        return TextUtils.isEmpty(message) ? "其他异常，请联系技术人员" : message;
    }

    public static void notifyLoadError(int code, AdListener adListener) {
        int errorCode = getErrorCode(code);
        // Passes the translated public code, not the input, together with its message.
        adListener.onLoadError(errorCode, codeToMessages.get(errorCode));
    }

    public static void notifyLoadErrorByCode(int code, AdListener adListener) {
        // Uses code as a public code directly; an unknown code reaches the listener with a null
        // message, and a null listener makes the call do nothing.
        String message = codeToMessages.get(code);
        if (adListener != null) {
            adListener.onLoadError(code, message);
        }
    }
}
