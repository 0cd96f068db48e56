/*
 * Connects the game to the ad API through AdManager, using fixed key and position constants. init
 * must run before any show call: it starts initialization and then requests personal
 * recommendation. Rewarded and full-screen video share showVideoAd, which uses the static
 * isCompleted flag to report completion only when a reward arrived before the ad closed.
 */
package org.cocos2dx.javascript;

import ads.AdManager;
import ads.api.AdCallback;
import ads.api.AdInitCallback;

import android.app.Activity;
import android.util.Log;

public class Ads233Manager {
    static boolean isCompleted = false;

    private static final String TAG = "------->Ads233Manager";

    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final int AD_REWARDEDVIDEO_ID = 999000000;
    private static final int AD_FULLVIDEO_ID = 999000001;

    private static final int AD_INTER_ID = 999000003;

    public static void init(Activity activity) {
        AdManager.getInstance().init(activity.getApplication(), APP_KEY, new AdInitCallback() {
            @Override
            public void onInitSuccess() {
                Log.d(TAG, "onInitSuccess");
            }

            @Override
            public void onInitFailed(int code, String msg) {
                Log.d(TAG, String.format("onInitFailed: code: %1d,  msg: %2s", code, msg));
            }
        });

        // Runs as soon as init has been requested, without waiting for onInitSuccess.
        AdManager.getInstance().setPersonalRecommend(true);
    }

    public static void showFullVideoAd() {
        // Full-screen video takes the rewarded path with no completion callback, so its events are
        // only logged.
        showVideoAd(AD_FULLVIDEO_ID, null);
    }

    public static void showInterstitialAd() {
        // Every method here is empty, so interstitial outcomes, failures included, are neither
        // logged nor passed on.
        AdManager.getInstance().showInterstitialAd(AD_INTER_ID, new AdCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onShowFailed(int code, String msg) {

            }

            @Override
            public void onClick() {

            }

            @Override
            public void onDismiss() {

            }
        });
    }

    public static void showRewardedVideoAd(final IAdsCompletedCallback completedCallback) {
        Log.i(Ads233Manager.TAG, "showRewardedVideoAd: ");
        showVideoAd(AD_REWARDEDVIDEO_ID, completedCallback);
    }

    private static void showVideoAd(int pos, final IAdsCompletedCallback completedCallback) {
        // Reset on each request so that a reward from an earlier ad cannot mark this one
        // completed.
        isCompleted = false;
        AdManager.getInstance().showVideoAd(pos, new AdCallback.AdShowCallback() {
            @Override
            public void onShow() {
                Log.d("MetaAdApi", "onAdShow");
            }

            @Override
            public void onShowFailed(int code, String msg) {
                Log.d("MetaAdApi", "onAdShowFailed： " + msg);
                if (completedCallback != null) {
                    completedCallback.onAdShowFailedCall();
                }
            }

            @Override
            public void onClose(Boolean rewardOnceVerified) {
                Log.d("MetaAdApi", "onAdClose");
                // Completion is reported only on close, and only if onReward set the flag earlier;
                // rewardOnceVerified is not read. Reward then close gives completion; close
                // without reward gives nothing.
                if (isCompleted) {
                    if (completedCallback != null) {
                        completedCallback.onRewardedVideoCompletedCall();
                    }
                }
            }

            @Override
            public void onClick() {
                Log.d("MetaAdApi", "onAdClick");
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onClickSkip() {
                Log.d("MetaAdApi", "onAdClickSkip");
            }

            @Override
            public void onReward() {
                Log.d("MetaAdApi", "onAdReward");
                // Only records the reward; the completion callback waits for onClose.
                isCompleted = true;
            }
        });
    }
}
