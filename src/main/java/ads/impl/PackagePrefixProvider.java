/*
 * Holds the ad app's package prefix in a static field. init reads it from the host's manifest
 * meta-data, and getPackagePrefix returns the last value read. Before init, or when the entry is
 * missing or empty, the prefix is com.meta.
 */
package ads.impl;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 广告应用包名前缀提供者
 */
public final class PackagePrefixProvider {
    // 默认前缀
    private static final String DEFAULT_PREFIX = "com.meta";
    private static String packagePrefix = DEFAULT_PREFIX;

    private PackagePrefixProvider() {
    }

    /**
     * 从应用清单的 meta-data mpg_cm_sdk_pkg 读取前缀, 没有时使用 com.meta
     * @param application 宿主应用
     */
    public static void init(Application application) {
        String prefix = null;
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                prefix = info.metaData.getString("mpg_cm_sdk_pkg");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is only printed. prefix stays null, so the default applies below; a
            // later init without the entry therefore also resets the prefix to com.meta.
            e.printStackTrace();
        }
        packagePrefix = prefix == null || prefix.isEmpty() ? DEFAULT_PREFIX : prefix;
    }

    /**
     * 获取包名前缀
     * @return 前缀
     */
    public static String getPackagePrefix() {
        return packagePrefix;
    }
}
