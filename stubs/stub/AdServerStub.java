package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告服务端的替身 (stand-in for the outside ad server): 本机回环地址空闲端口上的HTTP服务,
 * 接受已登记的 (包名, 标识) 并以 code 200 应答, 其他请求以自己的错误码和信息拒绝.
 */
public final class AdServerStub {
    private final Set<String> pairs = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public AdServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/verify", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = field.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[kv.length - 1], StandardCharsets.UTF_8));
            }
            byte[] reply = (pairs.contains(form.get("pkg") + "\n" + form.get("key"))
                    ? "{\"code\":200,\"msg\":\"ok\",\"data\":null}"
                    : "{\"code\":40001,\"msg\":\"unknown package or key\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    /**
     * 登记一对包名与标识
     */
    public AdServerStub register(String packageName, String key) {
        pairs.add(packageName + "\n" + key);
        return this;
    }

    /**
     * 验证地址, 用作系统属性 ads.server.url
     */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/verify";
    }

    public void stop() {
        server.stop(0);
    }
}
