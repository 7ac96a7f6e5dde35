package com.zenvero.advista.mob.ad.listener;

/**
 * Listener of a rewarded video ad: the reward result and the end of playback, on top of the
 * common ad callbacks.
 */
public interface RewardAdListener extends AdListener {

    void onRewardVerify(RewardInfo rewardInfo);

    void onVideoPlayEnd();
}
