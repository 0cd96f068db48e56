package ads.api;

import android.app.Application;

/**
 * 广告SDK API类
 */
public interface AdApi {
    /**
     * 显示激励视频广告
     * @param pos 广告位ID
     * @param callback 显示回调
     */
    void showVideoAd(int pos, AdCallback.AdShowCallback callback);

    /**
     * 显示插屏广告
     * @param pos 广告位ID
     * @param callback 显示回调
     */
    void showInterstitialAd(int pos, AdCallback callback);

    /**
     * 初始化接口
     * @param application 调用方宿主 应用, 需要非空
     * @param key 广告标识, 需要非空
     */
    void init(Application application, String key, AdInitCallback callback);

    /**
     * 设置个性化推荐
     * @param personalRecommend 个性化推荐开关
     */
    void setPersonalRecommend(boolean personalRecommend);
}
