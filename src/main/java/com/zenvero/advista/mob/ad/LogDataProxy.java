/*
 * Collects ad-event fields as non-empty string pairs and turns them into JSON for logging.
 * fillProxyParams copies slot, price, count and request details from an AdDataProxy's bid response
 * into the shared params map, and adds creative, slot and app fields only when a valid ad exists
 * and verbose logging is on. toJson and toFilteredJson both start from device JSON, lay params
 * over it and append dtime, the time since startTime, so startTime should be set before either is
 * called.
 */
package com.zenvero.advista.mob.ad;

import android.content.Context;
import android.text.TextUtils;

import com.zenvero.advista.entity.BidResponseEntity;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.ut.Constant;
import com.zenvero.advista.util.DeviceUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class LogDataProxy {
    public final Context context;
    /**
     * Start of the timed interval; if no caller assigns it, it stays 0 and dtime equals the whole
     * current epoch time.
     */
    public long startTime;

    public final HashMap<String, String> params = new HashMap<>();
    public LogDataProxy(Context context) {
        this.context = context;
    }

    /**
     * Null or empty values are dropped, so the key stays absent or keeps its earlier value instead
     * of being stored empty; a repeated key overwrites.
     */
    public final void addParam(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }
    public final void fillProxyParams(AdDataProxy adDataProxy) {
        addParam("spos_id", adDataProxy.getSlotLabel());
        addParam("spos_type", AdDataUtil.getMaterialType(adDataProxy.bidResponse) + "");

        // price of the first ad, 0 when there is no valid ad
        int price = 0;
        // The int cast drops any fractional part, e.g. a price of 12.9 is logged as "12"; with no
        // valid ad the field is "0", which is still stored because it is non-empty.
        if (AdDataUtil.hasValidAd(adDataProxy.bidResponse) && !adDataProxy.bidResponse.ads.isEmpty()) {
            price = (int) adDataProxy.bidResponse.ads.get(0).price;
        }
        addParam("spos_price", price + "");

        int count = 0;
        // Unlike the price check this reads ads directly, so bidResponse and its ads list must be
        // non-null here; an empty list gives "0".
        if (!adDataProxy.bidResponse.ads.isEmpty()) {
            count = adDataProxy.bidResponse.ads.size();
        }
        addParam("count", count + "");
        addParam("load_type", AdDataUtil.getMaterialType(adDataProxy.bidResponse) + "");
        addParam("c_request_id", adDataProxy.getBidId());
        addParam("request_type", AdDataUtil.getMaterialType(adDataProxy.bidResponse) + "");
        addParam("aecpm", adDataProxy.getPrice()+"");
        // A null material or button interaction yields "", which addParam drops, while numeric
        // fallbacks of 0 are still stored as "0".
        if (AdDataUtil.hasValidAd(adDataProxy.bidResponse) && Constant.verboseLog) {
            addParam("murl", adDataProxy.getImageUrl());

            BidResponseEntity.AdsBean.MaterialBean material = AdDataUtil.getFirstMaterial(adDataProxy.bidResponse);
            addParam("desc", material != null ? material.description : "");

            BidResponseEntity.AdsBean firstAd = AdDataUtil.getFirstAd(adDataProxy.bidResponse);
            BidResponseEntity.AdsBean.BtnInteractionInfoBean interaction = firstAd != null ? firstAd.btnInteraction : null;
            addParam("deeplink", interaction != null ? interaction.deeplink : "");

            firstAd = AdDataUtil.getFirstAd(adDataProxy.bidResponse);
            interaction = firstAd != null ? firstAd.btnInteraction : null;
            addParam("ldp", interaction != null ? interaction.ldp : "");

            firstAd = AdDataUtil.getFirstAd(adDataProxy.bidResponse);
            interaction = firstAd != null ? firstAd.btnInteraction : null;
            addParam("ldptype", (interaction != null ? interaction.ldpType : 0) + "");

            BidResponseEntity.SlotDataBean slotData = AdDataUtil.getSlotData(adDataProxy.bidResponse);
            boolean isDestroy = slotData != null && slotData.isDestroy;
            // Stored as "1" or "0"; missing slot data counts as "0".
            addParam("isDestroy", isDestroy?"1":"0");

            slotData = AdDataUtil.getSlotData(adDataProxy.bidResponse);
            addParam("clickArea", (slotData != null ? slotData.clickArea : 0) + "");
            addParam("tempid", "1100001");

            slotData = AdDataUtil.getSlotData(adDataProxy.bidResponse);
            addParam("group_filter_id", (slotData != null ? slotData.groupFilterId : 0) + "");

            addParam("tagCode", DeviceUtils.getString("app_package"));
            addParam("tagVer", DeviceUtils.getString("ver"));
            addParam("tagName", DeviceUtils.getString("app_name"));
        }

    }

    /**
     * Only these five keys are copied; click_scene appears only if it was put through addParam, as
     * fillProxyParams does not set it.
     */
    public final JSONObject toFilteredJson() {
        String[] allowedKeys = {
                "spos_type",
                "spos_id",
                "aecpm",
                "c_request_id",
                "click_scene"
        };

        JSONObject json = new JSONObject();
        try {
            // If fetching device info throws, the empty object created above is used.
            json = DeviceUtils.getDeviceJson(context, 0);
        } catch (Exception e) {
            // keep the empty object when device info is unavailable
        }
        try {
            for (String key : allowedKeys) {
                if (!TextUtils.isEmpty(params.get(key))) {
                    json.put(key, params.get(key));
                }
            }
            // Subtraction runs before string concatenation, e.g. startTime 1000 and now 3500 give
            // "2500"; any dtime already present is overwritten.
            json.put("dtime", System.currentTimeMillis() - startTime + "");
        } catch (Exception e) {
            LogUtils.error("LogDataProxy", e);
        }
        return json;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json = DeviceUtils.getDeviceJson(context, 0);
        } catch (Exception e) {
            // keep the empty object when device info is unavailable
        }
        try {
            // Every param is copied, and put replaces a device field of the same name, so params
            // win on a clash.
            for (String key : params.keySet()) {
                if (!TextUtils.isEmpty(params.get(key))) {
                    json.put(key, params.get(key));
                }
            }
            json.put("dtime", System.currentTimeMillis() - startTime + "");
        } catch (Exception e) {
            LogUtils.error("LogDataProxy", e);
        }
        return json;
    }
}
