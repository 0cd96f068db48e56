/*
 * Routes ad-app broadcasts to the callback of the latest show. reportInit registers one
 * EventReceiver per Application for the action <package>.mpg.ad.callback. trackShow replaces the
 * static currentCallback, which the receiver reads on every broadcast. Only one callback is live
 * at a time, so events from an earlier show that arrive after a later trackShow go to the later
 * callback. When no callback is set, events are dropped.
 */
package ads.impl.track;

import ads.api.AdCallback;
import ads.common.log.AdLogger;
import ads.util.AdUtils;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 广告事件跟踪: 接收广告应用的事件广播并转给当前展示的回调
 */
public final class AdTracker {
    // 已注册接收器的应用
    private static final Set<Application> registered = Collections.newSetFromMap(new WeakHashMap<>());
    // 当前展示的回调, 为空时丢弃事件
    private static volatile AdCallback currentCallback;

    private AdTracker() {
    }

    /**
     * 上报初始化, 每个应用只注册一次事件接收器
     * @param application 宿主应用
     */
    public static void reportInit(Application application) {
        // buildName joins with exactly one dot; for example, package com.x gives the action
        // com.x.mpg.ad.callback.
        String action = AdUtils.buildName(application.getPackageName(), "mpg.ad.callback");
        // The set has weak keys, so it does not keep an Application alive. Locking on it makes the
        // check-and-register atomic, so two concurrent calls cannot both register a receiver and
        // deliver each event twice.
        synchronized (registered) {
            if (registered.add(application)) {
                IntentFilter filter = new IntentFilter(action);
                // The events come from the ad app, another package, so the receiver is exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    application.registerReceiver(new EventReceiver(), filter, Context.RECEIVER_EXPORTED);
                } else {
                    application.registerReceiver(new EventReceiver(), filter);
                }
            }
        }
        AdLogger.getInstance().log("AdTracker", "reportInit: ", application.getPackageName());
    }

    /**
     * 记录本次展示的回调, 之后的事件交给它
     * @param callback 广告回调, 可为空
     */
    public static void trackShow(AdCallback callback) {
        // Because the field is volatile, a write from any thread is seen by the receiver, which
        // runs on the main thread, without a lock. Passing null stops delivery.
        currentCallback = callback;
    }

    /**
     * 广告应用事件接收器
     */
    private static final class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("mpg_cm_ad_event");
            AdLogger.getInstance().log("AdTracker", "event: ", event, " pos: ", intent.getIntExtra("mpg_cm_pos", 0));
            // The field is read once, so a trackShow during this dispatch cannot switch callbacks
            // between the type check and the call.
            AdCallback callback = currentCallback;
            // reward, close and skip belong to video shows only
            AdCallback.AdShowCallback video = callback instanceof AdCallback.AdShowCallback
                    ? (AdCallback.AdShowCallback) callback : null;
            // Order matters. Show, click, dismiss and failed reach any AdCallback. The video check
            // comes only after them, so a plain AdCallback still gets those four. An unknown or
            // missing event name falls through every branch and does nothing.
            if (callback == null) {
                return;
            } else if ("show".equals(event)) {
                callback.onShow();
            } else if ("click".equals(event)) {
                callback.onClick();
            } else if ("dismiss".equals(event)) {
                callback.onDismiss();
            } else if ("failed".equals(event)) {
                // A missing code gives 0 and a missing message gives null.
                callback.onShowFailed(intent.getIntExtra("mpg_cm_code", 0), intent.getStringExtra("mpg_cm_msg"));
            } else if (video == null) {
                return;
            } else if ("reward".equals(event)) {
                video.onReward();
            } else if ("close".equals(event)) {
                // A close without the flag reports false, the same as an unverified reward.
                video.onClose(intent.getBooleanExtra("mpg_cm_reward_verified", false));
            } else if ("skip".equals(event)) {
                video.onClickSkip();
            }
        }
    }
}
