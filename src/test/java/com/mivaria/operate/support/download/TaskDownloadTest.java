/*
 * Runs TaskDownload against a local HttpServer that serves a fixed 37-byte payload. HEAD returns
 * only the length. GET returns the whole body with 200, or the rest from a Range offset with 206,
 * and records each Range header. run starts the task on the thread pool, then pumps the main
 * looper until onFinished or a 10-second limit, and checks that progress ends at the full length.
 * The tests cover a fresh download with md5, skipping a complete file, resuming a partial one, and
 * how UrlProjection paths and status follow the files.
 */
package com.mivaria.operate.support.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.security.Sign;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** TaskDownload against a local server: whole file, resume by Range, already complete. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskDownloadTest {
    /**
     * Fixed payload. Its md5 is passed as the expected checksum, and its length must be the total
     * in every progress callback.
     */
    private static final byte[] APK = "PK-this-is-the-apk-content-0123456789".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private String url;
    /**
     * Range header of each GET, stored as the text "null" when absent, so the tests can count
     * requests and see the resume offset.
     */
    private final List<String> ranges = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlContext.context = app;
        // Program name "operate" appears in the projection path checked later.
        AlContext.options = new AlContext.Options(app).sdkProgramName("operate");
        NetworkContext.domainRecovery = null;
        // Port 0 takes a free port, which the test reads back when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            if ("GET".equals(exchange.getRequestMethod())) {
                ranges.add(String.valueOf(range));
                // Takes the start offset from "bytes=N-", so "bytes=10-" gives 10.
                if (range != null) from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(APK.length));
                // Length -1 sends headers only, as HEAD requires.
                exchange.sendResponseHeaders(200, -1);
            } else {
                // From offset 10 this answers 206 with the remaining 27 of 37 bytes, and with no
                // Range it answers 200 with all 37.
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, APK.length - from);
                OutputStream out = exchange.getResponseBody();
                out.write(APK, from, APK.length - from);
                out.close();
            }
            exchange.close();
        });
        server.start();
        // The query string is part of the URL; the file name in the projection comes from the path
        // segment game.apk.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/game.apk?x=1";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Arguments go straight to TaskDownload as URL, temp path and an optional md5.
     */
    private AlResult<Void> run(String... args) throws Exception {
        AtomicReference<AlResult<Void>> got = new AtomicReference<>();
        List<Long> progress = new ArrayList<>();
        new TaskDownload(new AlProgress<Void>() {
            @Override
            public void onProgress(long... values) {
                // values[0] is bytes so far and values[1] the total, which must always equal the
                // payload length.
                progress.add(values[0]);
                assertEquals(APK.length, values[1]);
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                got.set(result);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        // onFinished comes through the main looper, so the loop idles it until a result arrives or
        // 10 seconds pass.
        long end = System.currentTimeMillis() + 10000;
        while (got.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("download did not finish", got.get());
        // Only a successful run must end with progress at the full length.
        if (got.get().success()) assertEquals(Long.valueOf(APK.length), progress.get(progress.size() - 1));
        return got.get();
    }

    @Test
    public void downloadsResumesAndKnowsACompleteFile() throws Exception {
        UrlProjection projection = WebkitDownloader.getProjection(url);
        // The final path ends in operate/vending/game.apk, and the temp path is the same with
        // .temp in place of .apk.
        assertTrue(projection.filepath().endsWith("/operate/vending/game.apk"));
        assertEquals(projection.filepath().replace(".apk", ".temp"), projection.tempFilepath());
        String temp = projection.tempFilepath();
        // The temp file has to exist before the first run, and touchIfNeed returns true here.
        assertTrue(SdkFileIO.touchIfNeed(temp));

        AlResult<Void> r = run(url, temp, Sign.md5(new String(APK, StandardCharsets.UTF_8)));
        // A fresh download returns code 0 and leaves the full payload in the temp file.
        assertEquals(0, r.code());
        assertTrue(java.util.Arrays.equals(APK, Files.readAllBytes(new File(temp).toPath())));

        // already complete with the right md5: nothing fetched
        assertEquals(-1, run(url, temp, Sign.md5(new String(APK, StandardCharsets.UTF_8))).code());
        // Still a single recorded GET, so the complete file with a matching md5 made no download
        // request and returned -1.
        assertEquals(1, ranges.size());

        // a partial file is resumed from its length
        Files.write(new File(temp).toPath(), java.util.Arrays.copyOf(APK, 10));
        // No md5 is given this time; the 10 bytes already on disk decide the resume offset.
        assertEquals(0, run(url, temp).code());
        // The resume request starts at the existing file length, 10.
        assertEquals("bytes=10-", ranges.get(ranges.size() - 1));
        assertTrue(java.util.Arrays.equals(APK, Files.readAllBytes(new File(temp).toPath())));
    }

    @Test
    public void projectionStatusFollowsTheFilesAndTheReflectedFields() throws Exception {
        // Projections are cached by URL, so the second call without a package name returns the
        // same instance, found in sDownloadMemo under that URL.
        UrlProjection p = WebkitDownloader.getProjection(url, "com.example.game");
        assertSame(p, WebkitDownloader.getProjection(url));
        // Both files are removed so status starts from STATUS_NONE.
        SdkFileIO.rm(p.filepath());
        SdkFileIO.rm(p.tempFilepath());
        assertEquals(UrlProjection.STATUS_NONE, p.status(false));
        SdkFileIO.write(p.tempFilepath(), "part");
        // With only the temp file present status(false) is 4, and with the final file present too
        // status(true) is 8.
        assertEquals(4, p.status(false));
        SdkFileIO.write(p.filepath(), "apk");
        assertEquals(8, p.status(true));

        Field status = UrlProjection.class.getDeclaredField("status");
        status.setAccessible(true);
        // Once the private status field holds 2, status(false) returns 2 even though both files
        // exist.
        status.set(p, 2);
        assertEquals(2, p.status(false));
        Field memo = WebkitDownloader.class.getDeclaredField("sDownloadMemo");
        memo.setAccessible(true);
        assertSame(p, ((Map<?, ?>) memo.get(null)).get(url));
    }
}
