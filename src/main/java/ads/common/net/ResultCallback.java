package ads.common.net;

/**
 * 网络请求结果回调
 * @param <T> 结果类型
 */
public interface ResultCallback<T> {
    /**
     * 请求成功
     * @param result 结果
     */
    void onSuccess(T result);

    /**
     * 请求失败
     * @param errorCode 错误码, 1000 表示网络错误
     * @param errorMsg 错误信息
     */
    void onFail(int errorCode, String errorMsg);
}
