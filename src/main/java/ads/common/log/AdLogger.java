/*
 * Process-wide singleton that joins its arguments into one string and writes it with Log.d under
 * the given tag.
 */
package ads.common.log;

import android.util.Log;

/**
 * SDK日志工具
 */
public final class AdLogger {
    private static final AdLogger INSTANCE = new AdLogger();

    private AdLogger() {
    }

    /**
     * 获取日志实例
     * @return AdLogger实例
     */
    public static AdLogger getInstance() {
        return INSTANCE;
    }

    /**
     * 输出日志
     * @param tag 标签
     * @param parts 日志内容, 依次拼接
     */
    public void log(String tag, Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            // append(Object) goes through String.valueOf, so a null part prints as "null" instead
            // of throwing. An empty parts array logs an empty message.
            builder.append(part);
        }
        Log.d(tag, builder.toString());
    }
}
