/*
 * Null-tolerant helpers that pull the first ad, its material and the slot data out of a bid
 * response. The first-ad helpers go through hasValidAd, so each of them yields null, "" or 0
 * instead of touching an invalid response.
 */
package com.zenvero.advista.mob.ad;

import com.zenvero.advista.entity.BidResponseEntity;

public class AdDataUtil {

    /**
     * Returns null both for a null response and for one that fails hasValidAd.
     */
    public static BidResponseEntity.AdsBean getFirstAd(BidResponseEntity entity) {
        if (entity == null) {
            return null;
        } else {
            return hasValidAd(entity) ? entity.ads.get(0) : null;
        }
    }

    /**
     * A response is valid only when its code is 0 and it has at least one ad.
     */
    public static boolean hasValidAd(BidResponseEntity entity) {
        return entity != null && entity.code == 0 && entity.ads != null && !entity.ads.isEmpty();
    }

    public static BidResponseEntity.AdsBean.MaterialBean getFirstMaterial(BidResponseEntity entity) {
        if (entity == null) {
            return null;
        } else {
            BidResponseEntity.AdsBean firstAd = getFirstAd(entity);
            return firstAd != null ? firstAd.material : null;
        }
    }
    public static String getMaterialTitle(BidResponseEntity entity) {
        BidResponseEntity.AdsBean.MaterialBean material = getFirstMaterial(entity);
        return material != null ? material.title : "";
    }

    /**
     * Returns 0 when there is no valid first material.
     */
    public static int getMaterialType(BidResponseEntity entity) {
        BidResponseEntity.AdsBean.MaterialBean material = getFirstMaterial(entity);
        return material != null ? material.materialType : 0;
    }

    /**
     * Does not check validity, so slot data is returned even when the response code is nonzero.
     */
    public static BidResponseEntity.SlotDataBean getSlotData(BidResponseEntity entity) {
        if (entity == null) {
            return null;
        } else {
            return entity.slotData;
        }
    }
}
