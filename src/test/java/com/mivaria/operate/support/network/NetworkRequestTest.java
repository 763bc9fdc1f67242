/*
 * Runs a loopback HttpServer that writes each request's method, raw query, body and chosen headers
 * into `seen`, then sends requests through `Request` both synchronously and through the Volley
 * queue. Each test then checks the recorded text and the resulting `AlResult` code. `setUp` clears
 * the static `NetworkContext` state and initialises it again, so every test gets a new queue and a
 * new domain recovery. `tearDown` stops the server and the queue. Asynchronous tests use `await`,
 * which idles Robolectric's main looper, because Volley posts its callbacks there.
 */
package com.mivaria.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.toolbox.JSONModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A request's parameters, body and headers as URLExecutor (sync) and Volley (async) send them, and
 * the mapping of HTTP and connection failures to the codes 181-188.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkRequestTest {
    private HttpServer server;
    private String base;
    /** what the last request carried: method, query, body, headers */
    private final AtomicReference<String> seen = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlContext.context = app;
        // Every expected request string contains app=42, so this default header must reach both
        // the synchronous and the Volley path.
        AlContext.options = new AlContext.Options(app).header("X-App", "42");
        // Both fields are nulled before `init` so that no queue or recovery state carries over
        // from an earlier test.
        NetworkContext.domainRecovery = null;
        NetworkContext.requestQueue = null;
        NetworkContext.init(app);
        // Port 0 lets the system pick a free port; `base` is built from the actual port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) body.write(buf, 0, n);
            String path = exchange.getRequestURI().getPath();
            // The format is "METHOD query body ct=… x=… app=… ua=bool". With an empty body two
            // spaces appear in a row, and `ua` records only whether User-Agent was present.
            seen.set(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
                    + " " + body.toString("UTF-8")
                    + " ct=" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " x=" + exchange.getRequestHeaders().getFirst("X-Token")
                    + " app=" + exchange.getRequestHeaders().getFirst("X-App")
                    + " ua=" + (exchange.getRequestHeaders().getFirst("User-Agent") != null));
            // For "/status/401", substring(8) gives "401"; any other path answers 200.
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
            // "/broken" gets a body that is not JSON; other paths echo their path, without the
            // query, inside `result`.
            byte[] answer = (path.equals("/broken") ? "not json" : "{\"code\":0,\"message\":\"ok\",\"result\":{\"echo\":\"" + path + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // The Volley queue is stopped and its reference cleared so its threads and state do not
        // reach the next test.
        if (NetworkContext.requestQueue != null) NetworkContext.requestQueue.stop();
        NetworkContext.requestQueue = null;
    }

    /**
     * This is the Content-Type expected for `body()` fields in both the synchronous and the Volley
     * path.
     */
    private static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";

    @Test
    public void syncPostSendsQueryBodyHeadersAndReadsEnvelope() {
        // The URL's own query v=2 comes first and `params` are appended, giving "v=2&p=a+b". Body
        // fields are form-encoded as UTF-8, so 中文 becomes %E4%B8%AD%E6%96%87.
        AlResult<JSONModel> r = Request.post().api(base + "/api/login?v=2")
                .params("p", "a b").body("name", "中文").header("X-Token", "t1")
                .execute(JSONModel.class);
        assertTrue(r.success());
        assertEquals("/api/login", r.data().json().optString("echo"));
        assertEquals("POST v=2&p=a+b name=%E4%B8%AD%E6%96%87 ct=" + FORM + " x=t1 app=42 ua=true", seen.get());
    }

    @Test
    public void volleyPostSendsTheSameAndDeliversOnMainThread() throws Exception {
        AtomicReference<AlResult<JSONModel>> got = new AtomicReference<>();
        Request.post().api(base + "/api/role").params("p", "1").body("k", "v").header("X-Token", "t2")
                .execute(JSONModel.class, result -> {
                    // If the callback ran off the main looper, this assertion would fail while
                    // `await` idles the looper.
                    assertEquals(Looper.getMainLooper(), Looper.myLooper());
                    got.set(result);
                });
        AlResult<JSONModel> r = await(got);
        assertTrue(r.success());
        assertEquals("/api/role", r.data().json().optString("echo"));
        assertEquals("POST p=1 k=v ct=" + FORM + " x=t2 app=42 ua=true", seen.get());

        AtomicReference<AlResult<Response>> raw = new AtomicReference<>();
        // Without a model class the result carries the raw `Response`, and code 0 marks success.
        Request.get().api(base + "/raw").params("q", "1").execute(raw::set);
        assertEquals(0, await(raw).code());
        assertTrue(await(raw).data().content().contains("/raw"));
        // A GET with no body sends no Content-Type, so ct=null, and no X-Token was set.
        assertEquals("GET q=1  ct=null x=null app=42 ua=true", seen.get());
    }

    @Test
    public void syncErrorCodes() {
        // 401 and 403 both map to 181, 404 maps to 182, and an unparsable body gives 188 even
        // though its HTTP status is 200.
        assertEquals(181, Request.get().api(base + "/status/401").execute().code());
        assertEquals(181, Request.get().api(base + "/status/403").execute().code());
        assertEquals(182, Request.get().api(base + "/status/404").execute().code());
        assertEquals(188, Request.get().api(base + "/broken").execute(JSONModel.class).code());
        // Once the server is stopped the port refuses connections, which the POST reports as 184.
        server.stop(0);
        // POST connects while writing the body: no connection
        assertEquals(184, Request.post().api(base + "/x").body("a", "b").execute().code());
    }

    @Test
    public void bodilessSuccessKeepsThePrimaryDomain() {
        // `base` is the primary domain and port 1 on loopback is its alternative.
        NetworkContext.init(RuntimeEnvironment.getApplication(),
                new String[][]{{base, "http://127.0.0.1:1"}}, null, null, null);
        assertEquals(0, Request.get().api(base + "/status/204").execute().code());
        // The lookup must still return `base`, so a 204 answer with no content counts as success
        // and does not trigger a switch of domain.
        assertEquals(base + "/api/ping", NetworkContext.recovery().lookup(base + "/api/ping"));
    }

    @Test
    public void volleyErrorCodes() throws Exception {
        assertEquals(181, volleyCode(base + "/status/401"));
        assertEquals(182, volleyCode(base + "/status/404"));
        // Only the Volley path is checked for 500, which maps to 186.
        assertEquals(186, volleyCode(base + "/status/500"));
        assertEquals(188, volleyCode(base + "/broken"));
        server.stop(0);
        assertEquals(184, volleyCode(base + "/x"));
    }

    /**
     * Every Volley failure must also carry a non-null message.
     */
    private int volleyCode(String url) throws Exception {
        AtomicReference<AlResult<JSONModel>> got = new AtomicReference<>();
        Request.get().api(url).execute(JSONModel.class, got::set);
        AlResult<JSONModel> r = await(got);
        assertFalse(r.success());
        assertNotNull(r.message());
        return r.code();
    }

    /**
     * Polls for up to 10 seconds. Each pass runs the main-looper tasks Volley has posted, then
     * sleeps briefly so the network threads can finish. A second call on an already filled
     * reference returns at once.
     */
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer in time", ref.get());
        return ref.get();
    }
}
