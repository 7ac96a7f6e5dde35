/*
 * Runs one ad request from bid to tracking. loadAd posts the body built by AdRequest; onBidAnswer
 * parses the JSON through parseBidResponse, parseAd and parseSlotData, then either hands an
 * AdDataProxy to the LoadListener or routes a code through onLoadFailed. Once an ad is loaded,
 * trackExposure records the exposed size and queues impression tracks, and trackClick reuses that
 * size for the click tracks, so exposure should come first for click macros to carry a real size.
 * Both queue into the shared TrackQueueProcessor singleton and skip URLs already in flight. A null
 * context makes both answer paths drop the response; postRewardCallback is static and confirms a
 * reward for an already loaded ad.
 */
package com.zenvero.advista.mob.ad;

import android.content.Context;

import com.zenvero.advista.entity.BidRequestEntity;
import com.zenvero.advista.entity.BidResponseEntity;
import com.zenvero.advista.entity.ErrorMsg;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.mob.ad.listener.AdListener;
import com.zenvero.advista.net.HttpUtil;
import com.zenvero.advista.ut.Constant;
import com.zenvero.advista.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the ad platform for one ad (Constant.bidUrl, body from AdRequest.buildBidRequest) and sends
 * the ad's impression and click tracks. The bid answer's JSON keys are BidResponseEntity's field
 * names, nested as there (ads[].tracks, .logoInfo.logoImage, .btnInteraction, .material.images[]
 * and .videos[].coverImage, budgetData, slotData); only the fields the SDK reads are filled, and
 * missing lists read as empty.
 */
public class AdDataModel {
    public final String requestId;
    public final String sposId;
    public final BidRequestEntity.SpaceScene spaceScene;
    public final int width;
    public final int height;
    /**
     * Used only when positive; zero or less leaves the builder's own timeout.
     */
    public final int timeout;
    /**
     * Public and mutable; setting it to null makes the bid answer and failure handlers return
     * without notifying anyone.
     */
    public Context context;
    public AdListener adListener;
    /**
     * onLoadFailed tries this weak reference first and falls back to the strong adListener field.
     */
    public WeakReference<AdListener> listenerRef;
    public LoadListener loadListener;
    /**
     * May be null, in which case load errors are not reported to the event log.
     */
    public LogDataProxy logDataProxy;
    /**
     * Null until a bid succeeds; both track methods treat null as having no ad.
     */
    public AdDataProxy dataProxy;
    // Size of the ad at exposure, also filled into the click tracks
    public int exposedWidth;
    public int exposedHeight;

    public interface LoadListener {
        void onAdLoaded(AdDataProxy dataProxy);

        void onLoadError(int code, String message);
    }

    /**
     * Verified only on code 0; any other code, an unparsable answer or a transport failure goes to
     * onRewardVerifyError.
     */
    public interface VertifyRewardListener {
        void onRewardVerified();

        void onRewardVerifyError(int code, String message);
    }

    public AdDataModel(Context context, String requestId, String sposId, BidRequestEntity.SpaceScene spaceScene, int width, int height, LogDataProxy logDataProxy, int timeout, AdListener adListener) {
        this.context = context;
        this.requestId = requestId;
        this.sposId = sposId;
        this.spaceScene = spaceScene;
        this.width = width;
        this.height = height;
        this.logDataProxy = logDataProxy;
        this.timeout = timeout;
        this.adListener = adListener;
        this.listenerRef = new WeakReference<>(adListener);
    }

    public final void loadAd(LoadListener loadListener) {
        // Stored before the request goes out so that either callback finds it; a second call
        // replaces the listener of the first.
        this.loadListener = loadListener;
        HttpUtil.PostRequestBuilder builder = new HttpUtil.PostRequestBuilder(Constant.bidUrl);
        builder.body = AdRequest.buildBidRequest(context, requestId, sposId, spaceScene, width, height).toString();
        if (timeout > 0) {
            builder.timeout = timeout;
        }
        builder.successCallback = this::onBidAnswer;
        builder.failureCallback = (code, message) -> onLoadFailed(code);
        builder.execute();
    }

    public final void onBidAnswer(String body) {
        // destroyAd cleared the context: nobody waits for this answer any more
        if (context == null) {
            return;
        }
        BidResponseEntity entity;
        try {
            // An invalid JSON body is reported as code -1 through onLoadFailed.
            entity = parseBidResponse(new JSONObject(body));
        } catch (Exception e) {
            LogUtils.logException("AdDataModel", e);
            onLoadFailed(-1);
            return;
        }
        // A nonzero server code goes to ErrorMsg unchanged; code 0 still needs at least one valid
        // ad according to AdDataUtil.hasValidAd.
        if (entity.code != 0) {
            onLoadFailed(entity.code);
        } else if (!AdDataUtil.hasValidAd(entity)) {
            // 1 maps to 60001, no fill
            onLoadFailed(1);
        } else {
            // dataProxy is set before the listener runs, so the listener can call trackExposure
            // straight away.
            dataProxy = new AdDataProxy(context, entity);
            if (loadListener != null) {
                loadListener.onAdLoaded(dataProxy);
            }
        }
    }

    /**
     * The server's or transport's code goes through ErrorMsg to the public code and text.
     */
    public final void onLoadFailed(int code) {
        if (context == null) {
            return;
        }
        // The public code is mapped from the raw one (1 becomes 60001), while the message is
        // looked up from the raw code.
        int errorCode = ErrorMsg.getErrorCode(code);
        if (logDataProxy != null) {
            LogUtils.reportError(context, logDataProxy.toFilteredJson(), errorCode);
        }
        if (loadListener != null) {
            loadListener.onLoadError(errorCode, ErrorMsg.getErrorMessage(code));
        }
        AdListener listener = listenerRef != null ? listenerRef.get() : null;
        if (listener == null) {
            listener = adListener;
        }
        if (listener != null) {
            // notifyLoadError receives the raw code, not the mapped errorCode, and does its own
            // mapping.
            ErrorMsg.notifyLoadError(code, listener);
        }
    }

    /**
     * Sends the first ad's impression tracks with the ad's size filled in.
     */
    public final void trackExposure(int width, int height) {
        // Only the first ad of the answer is tracked.
        BidResponseEntity.AdsBean ad = dataProxy == null ? null : AdDataUtil.getFirstAd(dataProxy.bidResponse);
        // The size is stored even when there is no ad, so a later click reuses it.
        exposedWidth = width;
        exposedHeight = height;
        if (ad != null && ad.tracks != null) {
            // Impression URLs get 0 for all four touch coordinates.
            queueTracks(ad.tracks.impressionTracks, "imp_", width, height, 0, 0, 0, 0);
        }
    }

    /**
     * Sends the first ad's click tracks with the touch points filled in. False when there is no
     * ad to click.
     */
    public final boolean trackClick(int downX, int downY, int upX, int upY) {
        BidResponseEntity.AdsBean ad = dataProxy == null ? null : AdDataUtil.getFirstAd(dataProxy.bidResponse);
        if (ad == null) {
            return false;
        }
        if (ad.tracks != null) {
            // Uses the stored exposure size, which is 0x0 if trackExposure never ran.
            queueTracks(ad.tracks.clickTracks, "click_", exposedWidth, exposedHeight, downX, downY, upX, upY);
        }
        return true;
    }

    /**
     * Precondition: dataProxy is non-null. Both callers reach this only with an ad taken from it,
     * and the batch id and expiry are read from it.
     */
    public final void queueTracks(List<String> urls, String kind, int width, int height, int downX, int downY, int upX, int upY) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example: kind "imp_", now 5000 and a hash of 77 give the batch id "imp_5000_77"; every
        // URL of this call shares it and the same timestamp.
        String batchId = kind + now + "_" + dataProxy.hashCode();
        TrackQueueProcessor processor = TrackQueueProcessor.TrackQueueProcessorHolder.instance;
        for (String url : urls) {
            TrackQueueProcessor.TrackData data = new TrackQueueProcessor.TrackData();
            data.url = ClickUtil.replaceMacros(url, width, height, downX, downY, upX, upY, 0L, -1, now);
            // Each track expires after the slot's expire time and is retried at most three times.
            data.maxAgeMillis = dataProxy.getSlotExpireTime();
            data.maxRetries = 3;
            data.batchId = batchId;
            // Duplicates are matched on the URL after macro replacement, so one template queued
            // with different touch points is queued twice, while an identical URL still in flight
            // is dropped.
            if (processor.inFlightKeys.add(data.url)) {
                processor.firstQueue.offer(data);
            }
        }
    }

    /**
     * Asks the ad platform (Constant.rewardUrl) to confirm a reward; it answers {"code", "message"},
     * code 0 meaning verified.
     */
    public static void postRewardCallback(String userId, String transId, String extraInfo, AdDataProxy dataProxy, VertifyRewardListener listener) {
        // If a put throws, the error is logged and the request still goes out with the fields
        // added before it.
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", DeviceUtils.getValue("appid"));
            body.put("request_id", dataProxy.getBidId());
            body.put("token", dataProxy.bidResponse.token);
            body.put("user_id", userId);
            body.put("trans_id", transId);
            body.put("extra_info", extraInfo);
        } catch (JSONException e) {
            LogUtils.logException("AdDataModel", e);
        }
        HttpUtil.PostRequestBuilder builder = new HttpUtil.PostRequestBuilder(Constant.rewardUrl);
        builder.body = body.toString();
        builder.successCallback = answer -> {
            try {
                JSONObject json = new JSONObject(answer);
                // A missing code reads as -1, so it counts as not verified.
                int code = json.optInt("code", -1);
                if (code == 0) {
                    listener.onRewardVerified();
                } else {
                    listener.onRewardVerifyError(code, json.optString("message"));
                }
            } catch (JSONException e) {
                // An answer that is not JSON reports -1 with the parser's message.
                listener.onRewardVerifyError(-1, e.getMessage());
            }
        };
        // A transport failure passes its own code and message straight through.
        builder.failureCallback = listener::onRewardVerifyError;
        builder.execute();
    }

    public static BidResponseEntity parseBidResponse(JSONObject json) {
        BidResponseEntity entity = new BidResponseEntity();
        // A missing code reads as 0, so the outcome then rests on whether a valid ad was parsed.
        entity.code = json.optInt("code");
        entity.requestId = json.optString("requestId");
        entity.token = json.optString("token");
        entity.ads = new ArrayList<>();
        JSONArray ads = json.optJSONArray("ads");
        // A missing ads array leaves an empty list; a non-object element becomes an empty AdsBean
        // through parseAd's null branch.
        for (int i = 0; ads != null && i < ads.length(); i++) {
            entity.ads.add(parseAd(ads.optJSONObject(i)));
        }
        JSONObject budget = json.optJSONObject("budgetData");
        if (budget != null) {
            entity.budgetData = new BidResponseEntity.BudgetDataBean();
            entity.budgetData.dailyBudget = budget.optInt("dailyBudget");
        }
        JSONObject slot = json.optJSONObject("slotData");
        if (slot != null) {
            entity.slotData = parseSlotData(slot);
        }
        return entity;
    }

    public static BidResponseEntity.AdsBean parseAd(JSONObject json) {
        BidResponseEntity.AdsBean ad = new BidResponseEntity.AdsBean();
        if (json == null) {
            return ad;
        }
        // A missing price defaults to 0.
        ad.price = json.optDouble("price", 0);
        JSONObject tracks = json.optJSONObject("tracks");
        // tracks stays null when the object is absent; when present, each of its lists is
        // non-null, since strings returns an empty list for a missing array.
        if (tracks != null) {
            ad.tracks = new BidResponseEntity.AdsBean.TracksBean();
            ad.tracks.clickTracks = strings(tracks.optJSONArray("clickTracks"));
            ad.tracks.impressionTracks = strings(tracks.optJSONArray("impressionTracks"));
            ad.tracks.deeplinkSuccessUrls = strings(tracks.optJSONArray("deeplinkSuccessUrls"));
            ad.tracks.deeplinkFailUrls = strings(tracks.optJSONArray("deeplinkFailUrls"));
        }
        JSONObject logo = json.optJSONObject("logoInfo");
        if (logo != null) {
            ad.logoInfo = new BidResponseEntity.AdsBean.LogoInfoBean();
            ad.logoInfo.name = logo.optString("name");
            JSONObject logoImage = logo.optJSONObject("logoImage");
            if (logoImage != null) {
                ad.logoInfo.logoImage = new BidResponseEntity.AdsBean.LogoInfoBean.LogoImageBean();
                ad.logoInfo.logoImage.url = logoImage.optString("url");
            }
        }
        JSONObject btn = json.optJSONObject("btnInteraction");
        if (btn != null) {
            BidResponseEntity.AdsBean.BtnInteractionInfoBean info = new BidResponseEntity.AdsBean.BtnInteractionInfoBean();
            info.interactionType = btn.optInt("interactionType");
            info.url = btn.optString("url");
            info.text = btn.optString("text");
            // text is the deep link (AdDealProxy), url the landing page
            info.deeplink = info.text;
            info.ldp = info.url;
            info.ldpType = info.interactionType;
            ad.btnInteraction = info;
        }
        JSONObject material = json.optJSONObject("material");
        if (material != null) {
            BidResponseEntity.AdsBean.MaterialBean bean = new BidResponseEntity.AdsBean.MaterialBean();
            bean.materialType = material.optInt("materialType");
            bean.title = material.optString("title");
            bean.description = material.optString("description");
            // The image and video lists are always created when material exists, even if the
            // arrays are missing.
            bean.images = new ArrayList<>();
            JSONArray images = material.optJSONArray("images");
            for (int i = 0; images != null && i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                BidResponseEntity.AdsBean.MaterialBean.ImagesBean imageBean = new BidResponseEntity.AdsBean.MaterialBean.ImagesBean();
                imageBean.url = image.optString("url");
                bean.images.add(imageBean);
            }
            bean.videos = new ArrayList<>();
            JSONArray videos = material.optJSONArray("videos");
            for (int i = 0; videos != null && i < videos.length(); i++) {
                JSONObject video = videos.optJSONObject(i);
                BidResponseEntity.AdsBean.MaterialBean.VideosBean videoBean = new BidResponseEntity.AdsBean.MaterialBean.VideosBean();
                videoBean.url = video.optString("url");
                // getVideoCoverUrl reads coverImage.url without a null check
                videoBean.coverImage = new BidResponseEntity.AdsBean.MaterialBean.VideosBean.CoverImageBean();
                JSONObject cover = video.optJSONObject("coverImage");
                // A video without a coverImage object gets an empty cover URL instead of a null
                // bean.
                videoBean.coverImage.url = cover != null ? cover.optString("url") : "";
                bean.videos.add(videoBean);
            }
            ad.material = bean;
        }
        return ad;
    }

    public static BidResponseEntity.SlotDataBean parseSlotData(JSONObject slot) {
        BidResponseEntity.SlotDataBean slotData = new BidResponseEntity.SlotDataBean();
        // Missing keys read as 0, false or "" through the opt* defaults, and visible and ecpm are
        // given 0 explicitly.
        slotData.duration = slot.optInt("duration");
        slotData.timestamp = slot.optLong("timestamp");
        slotData.visible = slot.optDouble("visible", 0);
        slotData.token = slot.optString("token");
        slotData.priority = slot.optInt("priority");
        slotData.style = slot.optInt("style");
        slotData.templateId = slot.optString("templateId");
        slotData.sortOrder = slot.optInt("sortOrder");
        slotData.clickable = slot.optBoolean("clickable");
        slotData.position = slot.optInt("position");
        slotData.ecpm = slot.optDouble("ecpm", 0);
        slotData.adType = slot.optInt("adType");
        slotData.title = slot.optString("title");
        slotData.isDestroy = slot.optBoolean("isDestroy");
        slotData.clickArea = slot.optInt("clickArea");
        slotData.groupFilterId = slot.optInt("groupFilterId");
        return slotData;
    }

    /**
     * Non-string elements come back as their text form through optString; a null array gives an
     * empty list.
     */
    public static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
