package org.cocos2dx.javascript;

/**
 * 游戏传入的激励视频结果回调
 */
public interface IAdsCompletedCallback {
    /**
     * 激励视频播放完成
     */
    void onRewardedVideoCompletedCall();

    /**
     * 广告展示失败
     */
    void onAdShowFailedCall();
}
