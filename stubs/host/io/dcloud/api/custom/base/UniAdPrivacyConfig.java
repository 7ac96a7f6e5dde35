package io.dcloud.api.custom.base;

/**
 * Stand-in for the uni-app host's privacy answers (not the real runtime): one answer, yes or no,
 * for every question.
 */
public class UniAdPrivacyConfig {
    private final boolean allowed;

    public UniAdPrivacyConfig(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean isCanUseLocation() {
        return allowed;
    }

    public boolean isCanGetMacAddress() {
        return allowed;
    }

    public boolean isCanGetInstallAppList() {
        return allowed;
    }

    public boolean isCanUseWifiState() {
        return allowed;
    }

    public boolean isCanUsePhoneState() {
        return allowed;
    }

    public boolean isCanGetOAID() {
        return allowed;
    }

    public boolean isCanGetAndroidId() {
        return allowed;
    }
}
