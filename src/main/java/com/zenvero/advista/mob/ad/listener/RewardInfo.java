package com.zenvero.advista.mob.ad.listener;

/**
 * The reward a rewarded video grants: amount and name from the slot, the user, transaction and
 * extra data of the load, and whether the reward was verified (with the error when it was not).
 */
public class RewardInfo {
    private int rewardAmount;
    private String rewardName;
    private String userId;
    private String transId;
    private String extraInfo;
    private boolean rewardValid;
    private int errCode;
    private String errMsg;

    public void setRewardAmount(int rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    public void setRewardName(String rewardName) {
        this.rewardName = rewardName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setRewardValid(boolean rewardValid) {
        this.rewardValid = rewardValid;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
