/*
 * Implements the ad API as a single process-wide instance that turns show requests into Android
 * intents handled by separately installed ad components. init stores the application and key,
 * resolves the package prefix, then asks AdVerifier to check them. Only the verifier's success
 * callback sets the initialized flag that checkReady and setPersonalRecommend read. Each show
 * method first checks that a matching component is installed, then checks readiness, then builds
 * an intent carrying the host package, key and position and starts it from the application
 * context. Failures reach the caller through onShowFailed with a numeric code, not as exceptions.
 */
package ads.impl;

import ads.common.log.AdLogger;
import ads.common.net.AdResult;
import ads.common.net.ResultCallback;
import ads.util.AdUtils;
import ads.impl.track.AdTracker;
import ads.api.AdApi;
import ads.api.AdCallback;
import ads.api.AdInitCallback;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 广告实现类
 */
public final class AdApiImpl implements AdApi {
    // 应用程序上下文
    private Application application;
    // API密钥
    private String appKey;
    // SDK包名前缀
    private String sdkPackage;
    // 初始化状态标记
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * 私有构造函数，实现单例模式
     */
    private AdApiImpl() {
    }

    /**
     * 获取广告API实例
     * @return AdApi实例
     */
    public static AdApi getInstance() {
        // The JVM initializes the holder class only on first access, so the instance is created
        // lazily and exactly once without explicit locking.
        return InstanceHolder.INSTANCE;
    }

    /**
     * 启动广告Activity
     * @param context 上下文
     * @param callback 广告回调
     * @param intent 启动Intent
     */
    private void startAdActivity(Context context, AdCallback callback, Intent intent) {
        AdLogger.getInstance().log("MetaAdApiImpl", "startAdActivityByAction.context: ", context);
        // A null context or intent skips the try and ends in the same 10004 failure used when
        // startActivity throws; a successful start returns without calling the callback.
        if (context != null && intent != null) {
            try {
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                AdLogger.getInstance().log("MetaAdApiImpl", "startAdActivityByAction.startActivity.ErrorInfo: ", e.getMessage());
                if (callback != null) {
                    callback.onShowFailed(10004, "params invalid");
                }
                return;
            }
        }

        if (callback != null) {
            callback.onShowFailed(10004, "params invalid");
        }
    }

    /**
     * 检查SDK是否已初始化并且参数是否有效
     * @param context 上下文
     * @param callback 广告回调
     * @return 是否准备就绪
     */
    private boolean checkReady(Context context, AdCallback callback) {
        // The initialized check comes first, so before a successful init the caller gets 20003
        // even if context is also null; once initialized, only a null context gives 10004.
        if (initialized.get()) {
            if (context != null) {
                return true;
            }
            if (callback != null) {
                callback.onShowFailed(10004, "params invalid");
            }
            return false;
        }
        if (callback != null) {
            callback.onShowFailed(20003, "uninitialized verification");
        }

        return false;
    }

    /**
     * 加载包前缀信息
     */
    private void loadPackagePrefix() {
        // Must run after application is assigned in init; the resulting sdkPackage is the prefix
        // from which the component and action names in the show paths are built.
        PackagePrefixProvider.init(application);
        sdkPackage = PackagePrefixProvider.getPackagePrefix();
    }

    /**
     * 发送广告相关广播
     * @param context 上下文
     * @param callback 广告回调
     * @param intent 广播Intent
     */
    private void sendAdBroadcast(Context context, AdCallback callback, Intent intent) {
        // Mirrors startAdActivity but broadcasts instead; with the null callback passed by
        // setPersonalRecommend, a failure is only logged.
        AdLogger.getInstance().log("MetaAdApiImpl", "startAdActivityByAction.context: " + context);
        if (context != null && intent != null) {
            try {
                context.sendBroadcast(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                AdLogger.getInstance().log("MetaAdApiImpl", "startAdActivityByAction.startActivity.ErrorInfo: " + e.getMessage());
                if (callback != null) {
                    callback.onShowFailed(10004, "params invalid");
                }
                return;
            }
        }

        if (callback != null) {
            callback.onShowFailed(10004, "params invalid");
        }
    }

    /**
     * 上报SDK初始化信息
     */
    private void reportInit() {
        AdTracker.reportInit(application);
    }

    /**
     * 显示激励视频广告
     * @param pos 广告位ID
     * @param callback 广告显示回调
     */
    @Override
    public void showVideoAd(int pos, AdCallback.AdShowCallback callback) {
        AdLogger.getInstance().log("MetaAdApiImpl", String.format(Locale.getDefault(), "showVideoAd: pos:%1d", pos));
        // Type 1 is the video path; the installed-component check runs before checkReady, so a
        // missing component reports 30007 even before init.
        if (!isAdTypeSupported(1)) {
            if (callback != null) {
                callback.onShowFailed(30007, "version not support");
            }
            return;
        }

        if (checkReady(application, callback)) {
            // 构建广告显示Intent
            Intent intent = new Intent();
            intent.putExtra("mpg_cm_pkg", application.getPackageName());
            intent.putExtra("mpg_cm_key", appKey);
            intent.putExtra("mpg_cm_pos", pos);

            // The real request travels as EXTRA_INTENT inside this wrapper; FLAG_ACTIVITY_NEW_TASK
            // is needed because Android requires it when an activity is started from a
            // non-activity context such as the Application.
            Intent wrapperIntent = new Intent();
            wrapperIntent.putExtra(Intent.EXTRA_INTENT, intent);
            wrapperIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 选择可用的广告组件
            String component = "";
            // The prefix-built wrapper name is preferred and the fixed name is the fallback; if
            // neither is installed, component stays empty and the request fails with 30007 below.
            String name = AdUtils.buildName(sdkPackage, ".mpg.cm.wrapper");
            if (AdUtils.isInstalled(name, application)) {
                component = name;
            } else if (AdUtils.isInstalled("com.meta.mpg.cm.wrapper", application)) {
                component = "com.meta.mpg.cm.wrapper";
            }

            if (TextUtils.isEmpty(component)) {
                if (callback != null) {
                    callback.onShowFailed(30007, "version not support");
                }
            } else {
                // 启动广告Activity
                wrapperIntent.setAction(component);
                // Tracking runs before the launch, so a show is tracked even when startAdActivity
                // then reports a failure.
                AdTracker.trackShow(callback);
                startAdActivity(application, callback, wrapperIntent);
            }
        }
    }

    /**
     * 显示插屏广告
     * @param pos 广告位ID
     * @param callback 广告回调
     */
    @Override
    public void showInterstitialAd(int pos, AdCallback callback) {
        AdLogger.getInstance().log("MetaAdApiImpl", String.format(Locale.getDefault(), "showInterstitialAd: pos:%1d", pos));
        if (!isAdTypeSupported(3)) {
            if (callback != null) {
                callback.onShowFailed(30007, "version not support");
            }
            return;
        }

        if (checkReady(application, callback)) {
            // 构建广告显示Intent
            Intent intent = new Intent();
            intent.putExtra("mpg_cm_pkg", application.getPackageName());
            intent.putExtra("mpg_cm_key", appKey);
            intent.putExtra("mpg_cm_pos", pos);
            // Unlike the video path there is no wrapper: the request intent itself carries the
            // flag and the prefix-built interstitial action.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 设置插屏广告的Action
            intent.setAction(AdUtils.buildName(sdkPackage, ".interstitial.ad"));
            AdTracker.trackShow(callback);
            startAdActivity(application, callback, intent);
        }
    }

    /**
     * 初始化广告SDK
     * @param application 应用程序上下文
     * @param key API密钥
     * @param callback 初始化回调
     */
    @Override
    public void init(Application application, String key, AdInitCallback callback) {
        // Both a non-null application and a non-empty key are required; otherwise no field changes
        // and 10004 is reported.
        if (application != null && !TextUtils.isEmpty(key)) {
            this.application = application;
            this.appKey = key;
            loadPackagePrefix();
            // 验证SDK初始化状态
            AdVerifier.verify(application.getPackageName(), key, new ResultCallback<AdResult<Object>>() {
                @Override
                public void onFail(int errorCode, String errorMsg) {
                    // A failed verification clears the flag, so a repeated init that fails also
                    // disables an earlier successful one.
                    initialized.set(false);
                    AdLogger.getInstance().log("MetaAdApiImpl", "init-->onFail");
                    if (callback != null) {
                        String msg = "verification failed";
                        // Only error code 1000 is reported as a network error; every other code
                        // gets the generic message, and both use init code 10001.
                        if (errorCode == 1000) {
                            msg = "network error";
                        }
                        callback.onInitFailed(10001, msg);
                    }
                }

                @Override
                public void onSuccess(AdResult<Object> result) {
                    // The flag is set before reportInit and onInitSuccess, so a show request made
                    // from inside onInitSuccess already passes checkReady.
                    initialized.set(true);
                    AdLogger.getInstance().log("MetaAdApiImpl", "init-->onSuccess");
                    reportInit();
                    if (callback != null) {
                        callback.onInitSuccess();
                    }
                }
            });
        } else if (callback != null) {
            callback.onInitFailed(10004, "params invalid");
        }
    }

    /**
     * 设置个性化推荐广告
     * @param personalRecommend 个性化推荐开关
     */
    @Override
    public void setPersonalRecommend(boolean personalRecommend) {
        // Before a successful init the setting is dropped silently, with nothing sent.
        if (initialized.get()) {
            Intent intent = new Intent();
            intent.putExtra("mpg_cm_pkg", application.getPackageName());
            intent.putExtra("extra_personal_recommend_ad", personalRecommend);
            intent.putExtra("mpg_cm_ad_operation_type", 100);
            // This action is built from the host package name, not from sdkPackage as in the show
            // paths; operation type 100 marks the broadcast as the personal-recommend setting.
            intent.setAction(AdUtils.buildName(application.getPackageName(), "mpg.ad.operation"));
            sendAdBroadcast(application, null, intent);
        }

    }

    /**
     * 检查特定类型的广告是否被当前版本支持
     * @param type 广告类型
     * @return 是否支持该类型广告
     */
    public boolean isAdTypeSupported(int type) {
        // Type 1 passes if either wrapper name is installed, type 3 needs the interstitial action
        // name, and any other type returns false.
        boolean supported = false;
        switch (type) {
            case 1: {
                final String wrapperName = AdUtils.buildName(sdkPackage, ".mpg.cm.wrapper");
                if (AdUtils.isInstalled("com.meta.mpg.cm.wrapper", application)) {
                    supported = true;
                } else if (AdUtils.isInstalled(wrapperName, application)) {
                    supported = true;
                }
                return supported;
            }
            case 3: {
                return AdUtils.isInstalled(AdUtils.buildName(sdkPackage, ".interstitial.ad"), application);
            }
            default: {
                return false;
            }
        }
    }

    /**
     * 单例实例持有者内部类
     */
    private static class InstanceHolder {
        /**
         * 单例实例
         */
        private static final AdApi INSTANCE = new AdApiImpl();
    }
}
