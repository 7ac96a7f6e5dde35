package com.zenvero.advista.entity;

/**
 * Values the bid answer's slot data uses to describe the creative and how the ad behaves.
 */
public class AdsTemplate {

    /**
     * Compared with slotData.duration; any other value (1) means an image only.
     */
    public enum MaterialType {
        VIDEO(2), IMAGE_AND_VIDEO(3);

        private final int value;

        MaterialType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * What a splash or interstitial ad does after a click (slotData.position / sortOrder). 0 is
     * none of them and leaves the countdown as it was.
     */
    public enum SplashBehavior {
        CLOSE_NONE(1), PAUSE_COUNT_DOWN(2), COUNT_DOWN_CONTINUE(3);

        private final int value;

        SplashBehavior(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Feeds layouts by template id (slotData.templateId): 1100001 to 1100004 put the image left,
     * right, top or bottom; FeedsAdView gives BOTTOM_AND_TOP the top-image layout.
     */
    public enum FeedsTemplate {
        LEFT_AND_RIGHT("1100001"), RIGHT_AND_LEFT("1100002"), TOP_AND_BOTTOM("1100004"), BOTTOM_AND_TOP("1100003");

        private final String value;

        FeedsTemplate(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
