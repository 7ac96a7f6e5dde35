/*
 * Holds the settings for one ad load request. They are filled either directly through the public
 * fields or through Builder, whose build() copies each collected value into a new instance. Mute
 * and shake-button default to true on both paths. Unset ints stay 0 and unset strings stay null.
 */
package com.zenvero.advista.sdk;

public class AdLoadParams {
    public String sposId;
    public int width;
    public int height;
    public boolean isMute = true; // 静音参数  默认true
    public boolean isShakeButton = true; // 摇一摇按钮是否显示,默认显示
    public int loadTimeOut; // 请求超时

    public String userId;
    public String extraInfo;

    /**
     * Field initializers still apply here, so an instance made without Builder starts muted with
     * the shake button shown.
     */
    public AdLoadParams() {
    }

    /**
     * Each setter stores its value and returns the same Builder so calls can be chained. None of
     * the setters validates its input.
     */
    public static class Builder {
        public String sposId;
        public int width;
        public int height;
        public int loadTimeOut;
        public boolean mute = true; // 默认true
        public boolean shakeButton = true; // 默认true
        public String userId;
        public String extraInfo;

        public Builder setSposId(String sposId) {
            this.sposId = sposId;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setLoadTimeOut(int loadTimeOut) {
            this.loadTimeOut = loadTimeOut;
            return this;
        }

        public Builder setMute(boolean mute) {
            this.mute = mute;
            return this;
        }

        public Builder setShakeButton(boolean shakeButton) {
            this.shakeButton = shakeButton;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        /**
         * Each call creates a new AdLoadParams, so one Builder can produce several independent
         * parameter objects. Note that mute maps to isMute and shakeButton maps to isShakeButton.
         */
        public AdLoadParams build() {
            AdLoadParams params = new AdLoadParams();
            params.sposId = sposId;
            params.width = width;
            params.height = height;
            params.isMute = mute;
            params.isShakeButton = shakeButton;
            params.loadTimeOut = loadTimeOut;
            params.userId = userId;
            params.extraInfo = extraInfo;
            return params;
        }
    }
}
