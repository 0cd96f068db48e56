package ads.api;

/**
 * 初始化回调
 */
public interface AdInitCallback {
    /**
     * 初始化成功
     */
    void onInitSuccess();

    /**
     * 初始化失败
     * @param code 错误码
     * @param msg 错误信息
     */
    void onInitFailed(int code, String msg);
}
