/*
 * Immutable holder for one server reply: a code, a message and an optional payload, all fixed at
 * construction.
 */
package ads.common.net;

/**
 * 服务端返回结果
 * @param <T> 数据类型
 */
public class AdResult<T> {
    // 服务端返回码
    public final int code;
    // 服务端返回信息
    public final String msg;
    // 返回数据
    public final T data;

    public AdResult(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }
}
