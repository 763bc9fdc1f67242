package stubs.operate;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the operate SDK's server (a game's server; plain, nothing of the real one).
 * Listens on 127.0.0.1 on a free port; settings point the app at it ({@link #pointAt(Context)}
 * writes sdk_api_domain into the default SharedPreferences, which ApiProvider reads).
 * <p>
 * URL scheme (as ApiProvider builds it): {@code {domain}/stk/sdk/v{version}/{api}} for the SDK
 * service and {@code {domain}/udb/{service}/sdk/v{version}/{api}} for the account services.
 * A route is keyed by {@code api} for the first form (e.g. "game-exitPopup", "conf") and by
 * {@code service/api} for the second (e.g. "passport/sms-login"); any other path is keyed by the
 * path without its leading '/' (e.g. "static/exit.png").
 * <p>
 * Requests are form posts (x-www-form-urlencoded, UTF-8) or GETs; {@link Call#param} reads a
 * field from the body or the query. Every request body carries the SDK's common parameters
 * (DeviceProvider.getParams): game_id, device, udid, sdk_version, package, model, os, oaid,
 * android_id, vid. No signing.
 * <p>
 * How a route answers: register {@code server.route("api", call -> ...)} (one handler per key;
 * a later route() for the same key replaces it). The handler returns a {@link Reply}:
 * {@code Reply.ok(result)} gives the SDK's envelope {@code {"code":0,"message":"success",
 * "result":result}}; {@code Reply.fail(code, message)} gives {@code {"code":code,"message":
 * message}} (no result: the SDK's models need code 0 and a non-empty result to succeed);
 * {@code Reply.json(obj)} sends obj as it is; {@code Reply.raw(type, bytes)} sends raw bytes;
 * {@code Reply.status(404)} an HTTP error; {@code Reply.drop()} closes the connection unanswered
 * (a network failure). An exception in a handler answers HTTP 500. An
 * unknown key answers HTTP 404. Answer from what the request carries, with the fields the code
 * reads. Each part keeps its routes in {@code stubs/operate/<Part>Routes.java} with a static
 * {@code register(OperateServer)} and adds one line to {@link #registerAll()}.
 * <p>
 * Every call is recorded ({@link #calls(String)}, {@link #last(String)}) so tests can see what
 * reached the server.
 */
public class OperateServer {

    public interface Route {
        Reply answer(Call call) throws Exception;
    }

    private static OperateServer shared;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    /** State that routes share (e.g. devices that agreed to the init protocol). */
    public final Map<String, Object> state = new ConcurrentHashMap<>();

    public OperateServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "operate-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The one server of this process, started with all routes on first use. */
    public static synchronized OperateServer shared() {
        if (shared == null) {
            try {
                shared = new OperateServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            shared.registerAll();
        }
        return shared;
    }

    public void registerAll() {
        CoreRoutes.register(this);
        AccountRoutes.register(this);
        ExtRoutes.register(this);
        ImRoutes.register(this);
        DllRoutes.register(this);
    }

    public OperateServer route(String api, Route handler) {
        routes.put(api, handler);
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:40123 (the value for sdk_api_domain). */
    public String domain() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * Points the SDK at this server: sdk_api_domain (and the anti-addiction heartbeat address
     * sdk_anti_url) in the default SharedPreferences.
     */
    public OperateServer pointAt(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("sdk_api_domain", domain())
                .putString("sdk_anti_url", domain() + "/heartbeat")
                .commit();
        return this;
    }

    public List<Call> calls(String api) {
        List<Call> out = new ArrayList<>();
        synchronized (calls) {
            for (Call c : calls) {
                if (c.api.equals(api)) out.add(c);
            }
        }
        return out;
    }

    public Call last(String api) {
        List<Call> list = calls(api);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public void clearCalls() {
        calls.clear();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private static final Pattern STK = Pattern.compile("^stk/sdk/v[^/]+/(.+)$");
    private static final Pattern UDB = Pattern.compile("^udb/([^/]+)/sdk/v[^/]+/(.+)$");

    static String keyOf(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        Matcher m = STK.matcher(p);
        if (m.matches()) return m.group(1);
        m = UDB.matcher(p);
        if (m.matches()) return m.group(1) + "/" + m.group(2);
        return p;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Call call = new Call(ex);
            calls.add(call);
            Route route = routes.get(call.api);
            if (route == null) {
                reply = Reply.status(404);
            } else {
                reply = route.answer(call);
                if (reply == null) reply = Reply.status(500);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            reply = Reply.status(500);
        }
        if (reply.status < 0) {
            // a dropped connection: no answer at all
            ex.close();
            return;
        }
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        if ("HEAD".equals(ex.getRequestMethod())) {
            // a HEAD answer tells the length of what a GET would send, and sends no body
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(reply.status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /** One request as the server saw it. */
    public static class Call {
        public final String method;
        public final String path;
        public final String api;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] body;
        /** scheme://host:port this request came to (for URLs that point back at the server). */
        public final String origin;

        Call(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            api = keyOf(path);
            query = parseForm(ex.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            body = readAll(ex.getRequestBody());
            String type = headers.get("content-type");
            form = (type != null && type.contains("x-www-form-urlencoded"))
                    ? parseForm(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
            origin = "http://" + (headers.containsKey("host") ? headers.get("host") : "127.0.0.1");
        }

        /** A field from the form body, else from the query; "" when absent. */
        public String param(String name) {
            String v = form.get(name);
            if (v == null) v = query.get(name);
            return v == null ? "" : v;
        }

        public boolean has(String name) {
            return form.containsKey(name) || query.containsKey(name);
        }

        /** A header by name (any case); "" when absent. */
        public String header(String name) {
            String v = headers.get(name.toLowerCase());
            return v == null ? "" : v;
        }

        /** The calling device (common parameter "device"). */
        public String device() {
            return param("device");
        }

        @Override
        public String toString() {
            return method + " " + path + " " + form + query;
        }

        static Map<String, String> parseForm(String raw) {
            Map<String, String> out = new HashMap<>();
            if (raw == null || raw.isEmpty()) return out;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                try {
                    out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (Exception e) {
                    out.put(k, v);
                }
            }
            return out;
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        }
    }

    /** What a route sends back. */
    public static class Reply {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public byte[] body;

        public static Reply ok(Object result) {
            try {
                return json(new JSONObject().put("code", 0).put("message", "success")
                        .put("result", result == null ? new JSONObject() : result));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public static Reply fail(int code, String message) {
            try {
                return json(new JSONObject().put("code", code).put("message", message));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public static Reply json(JSONObject whole) {
            Reply r = new Reply();
            r.body = whole.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Reply raw(String contentType, byte[] body) {
            Reply r = new Reply();
            r.contentType = contentType;
            r.body = body;
            return r;
        }

        /** No answer: the connection is closed (a network failure for the client). */
        public static Reply drop() {
            Reply r = new Reply();
            r.status = -1;
            return r;
        }

        public static Reply status(int status) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = "text/plain";
            r.body = ("HTTP " + status).getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }
}
