/*
 * Wraps one bid response together with the Context it was loaded with, and answers questions about
 * the response's first ad: its video and image URLs, price, logo, slot title and timestamp, and a
 * time window derived from the budget data. Ad content lookups go through AdDataUtil's first-ad
 * helpers, so a response with a nonzero code or an empty ad list gives back a fallback value (an
 * empty string, zero or false) rather than reading ads. The slot and budget getters read the
 * response fields directly and do not depend on the ad list. hasVideo and hasImages read
 * bidResponse.slotData before any null check, so they need a non-null bidResponse.
 */
package com.zenvero.advista.mob.ad;

import android.content.Context;
import android.text.format.DateUtils;

import com.zenvero.advista.entity.AdsTemplate;
import com.zenvero.advista.entity.BidRequestEntity;
import com.zenvero.advista.entity.BidResponseEntity;

public class AdDataProxy {
    public final BidResponseEntity bidResponse;

    public final Context context;

    public AdDataProxy(Context context, BidResponseEntity bidResponse) {
        this.context = context;
        this.bidResponse = bidResponse;
    }

    /**
     * Returns null, not an empty string, when no response was supplied.
     */
    public final String getBidId(){
        return this.bidResponse == null ? null : bidResponse.requestId;
    }

    /**
     * True only when slotData exists, its duration equals the VIDEO or IMAGE_AND_VIDEO material
     * value, and the first ad of a valid response has at least one video.
     */
    public  final boolean hasVideo() {
        if (this.bidResponse.slotData == null) {
            return false;
        } else if (this.bidResponse.slotData.duration != AdsTemplate.MaterialType.VIDEO.getValue() && this.bidResponse.slotData.duration != AdsTemplate.MaterialType.IMAGE_AND_VIDEO.getValue()) {
            return false;
        } else {
            BidResponseEntity.AdsBean.MaterialBean material = AdDataUtil.getFirstMaterial(this.bidResponse);
            return material != null && material.videos != null && !material.videos.isEmpty();
        }
    }


    /**
     * Unlike hasVideo, this does not look at slotData.duration; it only needs a valid response
     * whose first ad has a video. It returns "" otherwise.
     */
    public final String getVideoUrl() {
        String url = "";
        if (AdDataUtil.hasValidAd(this.bidResponse)) {
            BidResponseEntity.AdsBean.MaterialBean material = bidResponse.ads.get(0).material;
            if (material != null && material.videos != null && !material.videos.isEmpty()) {
                url = material.videos.get(0).url;
            }
        }

        return url;
    }
    /**
     * Follows the same path as getVideoUrl but takes the cover image of the first video, and
     * returns "" when there is no video.
     */
    public final String getVideoCoverUrl() {
        String url = "";
        if (AdDataUtil.hasValidAd(this.bidResponse)) {
            BidResponseEntity.AdsBean.MaterialBean material = bidResponse.ads.get(0).material;
            if (material != null && material.videos != null && !material.videos.isEmpty()) {
                url = material.videos.get(0).coverImage.url;
            }
        }

        return url;
    }

    /**
     * Any duration other than the VIDEO value counts here, including IMAGE_AND_VIDEO, so a mixed
     * slot can report both images and video.
     */
    public final boolean hasImages() {
        if (this.bidResponse.slotData == null) {
            return false;
        } else if (this.bidResponse.slotData.duration != AdsTemplate.MaterialType.VIDEO.getValue()) {
            BidResponseEntity.AdsBean.MaterialBean material = AdDataUtil.getFirstMaterial(this.bidResponse);
            return material != null && material.images != null && !material.images.isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Returns the first ad's price narrowed to int by the cast, or 0 when the response is not
     * valid.
     */
    public final int getPrice() {
        int price = 0;
        if (AdDataUtil.hasValidAd(this.bidResponse) && !this.bidResponse.ads.isEmpty()) {
            price = (int) this.bidResponse.ads.get(0).price;
        }

        return price;
    }

    /**
     * getFirstMaterial already returns null for an invalid response, so this falls back to ""
     * without checking the response itself.
     */
    public final String getImageUrl() {
        String url = "";
        BidResponseEntity.AdsBean.MaterialBean material = AdDataUtil.getFirstMaterial(this.bidResponse);
        if (material != null && material.images != null && !material.images.isEmpty()) {
            url = material.images.get(0).url;
        }

        return url;
    }


    /**
     * Falls back to "" when there is no valid first ad or it has no logoInfo.
     */
    public final String getLogoName() {
        String logo = "";
        BidResponseEntity.AdsBean firstAd = AdDataUtil.getFirstAd(bidResponse);
        BidResponseEntity.AdsBean.LogoInfoBean logoInfo;
        if ((logoInfo=firstAd!=null?firstAd.logoInfo:null) != null) {
            logo = logoInfo.name;
        }
        return logo;
    }

    /**
     * Guards each level (first ad, logoInfo, logoImage) separately, and any missing level leaves
     * the result as "".
     */
    public final String getLogoImageUrl() {
        String url = "";
        BidResponseEntity.AdsBean firstAd = AdDataUtil.getFirstAd(bidResponse);
        BidResponseEntity.AdsBean.LogoInfoBean logoInfo;
        if ((logoInfo=firstAd!=null?firstAd.logoInfo:null) != null) {
            BidResponseEntity.AdsBean.LogoInfoBean.LogoImageBean logoImage;
            if ((logoImage = logoInfo.logoImage) != null) {
                url = logoImage.url;
            }
        }
        return url;
    }

    public final String getSlotLabel() {
        BidResponseEntity.SlotDataBean slotData =bidResponse==null ?  null:AdDataUtil.getSlotData(bidResponse);
        return slotData == null ? "" : slotData.title;
    }

    /**
     * Returns slotData.timestamp unchanged, or 0 when there is no slot data; AdDealProxy uses it
     * as the maxAgeMillis of queued tracking requests.
     */
    public final long getSlotExpireTime() {
        BidResponseEntity.SlotDataBean slotData =bidResponse==null ?  null:AdDataUtil.getSlotData(bidResponse);
        return slotData == null ? 0L : slotData.timestamp;
    }

    /**
     * dailyBudget is treated as hours; for example, 2 gives 2 * 3600 * 1000 = 7,200,000 ms. A
     * missing budget, or a result of zero or less, gives one hour (3,600,000 ms).
     */
    public final long getBudgetWindowMillis() {
        long windowMillis = this.bidResponse != null && this.bidResponse.budgetData != null ? this.bidResponse.budgetData.dailyBudget * 3600 * 1000L : 0L;
        return windowMillis > 0L ? windowMillis : DateUtils.HOUR_IN_MILLIS;
    }

    /**
     * With no valid first material the type is 0, so the result then depends on whether the feeds
     * value equals 0.
     */
    public final boolean isFeeds() {
        return AdDataUtil.getMaterialType(this.bidResponse) ==  BidRequestEntity.SpaceScene.feeds.value;
    }
}
