/*
 * Holds two helpers. buildName joins a prefix and a name with exactly one dot, and isInstalled
 * asks the package manager whether any activity answers an action.
 */
package ads.util;

import android.content.Context;
import android.content.Intent;

/**
 * SDK工具类
 */
public final class AdUtils {
    private AdUtils() {
    }

    /**
     * 拼接名称, 前缀与名称之间只保留一个点
     * @param prefix 前缀
     * @param name 名称
     * @return 完整名称
     */
    public static String buildName(String prefix, String name) {
        // Trailing dots come off the prefix and leading dots off the name; for example,
        // ("com.meta.", "..mpg.cm.wrapper") gives com.meta.mpg.cm.wrapper. Inner dots stay. A null
        // prefix gives ".name", and a null name throws NullPointerException.
        String head = prefix == null ? "" : prefix.replaceAll("\\.+$", "");
        return head + "." + name.replaceAll("^\\.+", "");
    }

    /**
     * 是否有Activity响应该Action
     * @param action Action名称
     * @param context 上下文, 为空时返回false
     * @return 是否已安装
     */
    public static boolean isInstalled(String action, Context context) {
        if (context == null) {
            return false;
        }
        return !context.getPackageManager().queryIntentActivities(new Intent(action), 0).isEmpty();
    }
}
