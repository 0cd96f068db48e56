package stub;

import static org.robolectric.Shadows.shadowOf;

import ads.util.AdUtils;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

/**
 * 广告应用的替身 (stand-in for the outside ad app), 运行在Robolectric下: 为一个前缀安装响应
 * 激励视频与插屏Action的Activity, 接收操作广播并记录个性化推荐开关, 并播放SDK启动的请求,
 * 以广播把事件发回请求中的包名.
 */
public final class AdAppStub extends BroadcastReceiver {
    private final Application application;
    // 最近收到的操作类型与个性化推荐开关, 未收到时为空
    public Integer operationType;
    public Boolean personalRecommend;

    /**
     * 为前缀安装广告应用, 并接收该宿主的操作广播
     */
    public AdAppStub(Application application, String prefix) throws Exception {
        this.application = application;
        ComponentName component = new ComponentName(prefix + ".ads", "stub.AdActivity");
        IntentFilter filter = new IntentFilter(AdUtils.buildName(prefix, ".mpg.cm.wrapper"));
        filter.addAction(AdUtils.buildName(prefix, ".interstitial.ad"));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(component, filter);
        application.registerReceiver(this, new IntentFilter(
                AdUtils.buildName(application.getPackageName(), "mpg.ad.operation")), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        operationType = intent.getIntExtra("mpg_cm_ad_operation_type", 0);
        personalRecommend = intent.getBooleanExtra("extra_personal_recommend_ad", false);
    }

    /**
     * 播放下一个被启动的请求: 视频 show, 看完时 reward 与 close(true), 跳过时 close(false);
     * 插屏 show 与 dismiss. 返回被启动的Intent
     */
    public Intent play(boolean watched) {
        Intent started = shadowOf(application).getNextStartedActivity();
        Intent request = request(started);
        send(event(request, "show"));
        if (request == started) {
            send(event(request, "dismiss"));
        } else {
            if (watched) {
                send(event(request, "reward"));
            }
            send(event(request, "close").putExtra("mpg_cm_reward_verified", watched));
        }
        return started;
    }

    /**
     * 以 failed 应答下一个被启动的请求
     */
    public void fail(int code, String msg) {
        Intent request = request(shadowOf(application).getNextStartedActivity());
        send(event(request, "failed").putExtra("mpg_cm_code", code).putExtra("mpg_cm_msg", msg));
    }

    // videos carry the request inside EXTRA_INTENT, interstitials are the request
    private static Intent request(Intent started) {
        Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner == null ? started : inner;
    }

    private static Intent event(Intent request, String name) {
        String pkg = request.getStringExtra("mpg_cm_pkg");
        return new Intent(AdUtils.buildName(pkg, "mpg.ad.callback")).setPackage(pkg)
                .putExtra("mpg_cm_pos", request.getIntExtra("mpg_cm_pos", 0))
                .putExtra("mpg_cm_ad_event", name);
    }

    private void send(Intent event) {
        application.sendBroadcast(event);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
