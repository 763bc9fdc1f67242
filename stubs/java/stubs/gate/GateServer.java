// Stand-in for the game's gate server (login, orders, role reports, role signs), a plain server on
// 127.0.0.1 that answers from what each request carries.
package stubs.gate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * POST /Mtapp/login, /Mtapp/placeOrderV1, /Mtapp/reportRole, /Mtapp/getRoleSign with a form body
 * and the headers appid and signature (lowercase MD5 of the body's "k=v" pairs sorted by key,
 * joined with "&", followed by the app key). A request of another app or with a bad signature is
 * refused with code 1 and a msg; otherwise code 0.
 */
public class GateServer {
    private final HttpServer server;
    private final String appid;
    private final String appKey;
    private final AtomicLong orders = new AtomicLong();

    public GateServer(String appid, String appKey) throws IOException {
        this.appid = appid;
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Mtapp/", this::handle);
        server.start();
    }

    /**
     * The base URL, http://127.0.0.1:port.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "");
                return;
            }
            Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
            String path = exchange.getRequestURI().getPath();
            JSONObject answer;
            if (!appid.equals(header(exchange, "appid"))) {
                answer = refuse("appid错误");
            } else if (!sign(form).equals(header(exchange, "signature"))) {
                answer = refuse("签名错误");
            } else if (path.equals("/Mtapp/login")) {
                answer = login(form);
            } else if (path.equals("/Mtapp/placeOrderV1")) {
                answer = placeOrder(form);
            } else if (path.equals("/Mtapp/reportRole")) {
                answer = new JSONObject().put("code", 0);
            } else if (path.equals("/Mtapp/getRoleSign")) {
                answer = new JSONObject().put("code", 0).put("data", new JSONObject().put("sign", sign(form)));
            } else {
                send(exchange, 404, "");
                return;
            }
            send(exchange, 200, answer.toString());
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private JSONObject login(Map<String, String> form) throws Exception {
        String uid = form.get("uid");
        if (uid == null || uid.isEmpty()) {
            return refuse("uid为空");
        }
        String page = "//127.0.0.1:" + server.getAddress().getPort() + "/game/index.html?uid="
                + URLEncoder.encode(uid, "UTF-8");
        return new JSONObject().put("code", 0).put("url", page);
    }

    private JSONObject placeOrder(Map<String, String> form) throws Exception {
        String amount = form.get("amount");
        if (amount == null || amount.isEmpty()) {
            return refuse("金额为空");
        }
        long now = System.currentTimeMillis();
        String orderid = now + "" + orders.incrementAndGet();
        JSONObject data = new JSONObject()
                .put("timestamp", String.valueOf(now / 1000))
                .put("orderid", orderid)
                .put("sign", md5(orderid + amount + appKey));
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static JSONObject refuse(String msg) throws Exception {
        return new JSONObject().put("code", 1).put("msg", msg);
    }

    private String sign(Map<String, String> form) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(form).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return md5(text + appKey);
    }

    private static String header(HttpExchange exchange, String name) throws IOException {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? null : URLDecoder.decode(value, "UTF-8");
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
