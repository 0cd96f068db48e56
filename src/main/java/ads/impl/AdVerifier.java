/*
 * Verifies a package name and key against an HTTP endpoint. verify starts a new thread that
 * form-posts both values, parses the JSON reply into an AdResult and posts it to the main looper,
 * where the callback gets onSuccess or onFail. Every call uses its own thread and connection and
 * shares no state with other calls, and the callback always runs on the main thread.
 */
package ads.impl;

import ads.common.log.AdLogger;
import ads.common.net.AdResult;
import ads.common.net.ResultCallback;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * 向广告服务端验证宿主包名与广告标识, 服务端地址取自系统属性 ads.server.url
 */
public final class AdVerifier {
    private AdVerifier() {
    }

    /**
     * 在后台线程请求服务端验证, 在主线程回调结果: 服务端接受 (code 200) 时 onSuccess,
     * 拒绝时 onFail 带服务端的错误码与信息, 无应答或未设置地址时 onFail(1000, ...)
     * @param packageName 宿主包名
     * @param key 广告标识
     * @param callback 验证结果回调
     */
    public static void verify(String packageName, String key, ResultCallback<AdResult<Object>> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The result starts as the network error, so any exception ends as onFail(1000,
            // "network error"). That covers an unset property (new URL(null) throws), an
            // unreachable server, a timeout, or a reply with no integer code.
            AdResult<Object> result = new AdResult<>(1000, "network error", null);
            try {
                JSONObject json = new JSONObject(post(System.getProperty("ads.server.url"), packageName, key));
                // Only code is required: optString and opt do not throw when msg or data is
                // absent, while getInt does when code is absent.
                result = new AdResult<>(json.getInt("code"), json.optString("msg"), json.opt("data"));
            } catch (Exception e) {
                AdLogger.getInstance().log("AdVerifier", "verify.ErrorInfo: ", e.getMessage());
            }
            // The copy into a final local is needed because the lambda below can capture only
            // effectively final variables, and result is reassigned above.
            final AdResult<Object> answer = result;
            main.post(() -> {
                // Only 200 counts as acceptance. Any other code, for example 40001, reaches onFail
                // with the server's own code and message.
                if (answer.code == 200) {
                    callback.onSuccess(answer);
                } else {
                    callback.onFail(answer.code, answer.msg);
                }
            });
        }).start();
    }

    /**
     * 以表单提交包名与标识, 返回服务端应答
     */
    private static String post(String address, String packageName, String key) throws Exception {
        // Uri.Builder URL-encodes both values into pkg=...&key=..., and getEncodedQuery returns
        // just that query string to use as the form body.
        String body = new Uri.Builder().appendQueryParameter("pkg", packageName)
                .appendQueryParameter("key", key).build().getEncodedQuery();
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Connecting and reading each give up after 10 s. The resulting exception is caught in
            // verify and reported as a network error.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // With doOutput set, writing the body makes HttpURLConnection send a POST instead of a
            // GET.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token. An empty body makes next() throw, which verify reports as a
                // network error.
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        } finally {
            connection.disconnect();
        }
    }
}
