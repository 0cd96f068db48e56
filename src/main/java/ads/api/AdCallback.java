package ads.api;

/**
 * 广告回调
 */
public interface AdCallback {
    /**
     * 广告展示
     */
    void onShow();

    /**
     * 广告展示失败
     * @param code 错误码
     * @param msg 错误信息
     */
    void onShowFailed(int code, String msg);

    /**
     * 广告点击
     */
    void onClick();

    /**
     * 广告消失
     */
    void onDismiss();

    /**
     * 视频广告显示回调
     */
    interface AdShowCallback extends AdCallback {
        /**
         * 广告关闭
         * @param rewardOnceVerified 奖励是否已验证
         */
        void onClose(Boolean rewardOnceVerified);

        /**
         * 点击跳过
         */
        void onClickSkip();

        /**
         * 获得奖励
         */
        void onReward();
    }
}
