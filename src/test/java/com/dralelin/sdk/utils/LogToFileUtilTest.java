/*
 * Checks that LogToFileUtil.CrashHandler writes an uncaught throwable's message to
 * aimi_sdk_log.txt in the application's files directory. It then passes the same throwable to the
 * previous default handler.
 */
package com.dralelin.sdk.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dralelin.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogToFileUtilTest {
    /**
     * Captured when the test instance is made, so tearDown can restore the default handler the
     * runner had.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(before);
        SdkTestSupport.reset();
    }

    @Test
    public void crashHandlerLogsAndHandsOnToTheHandlerItReplaced() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // Installed before the CrashHandler is constructed, because it must be the handler the
        // crash is handed on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        Thread.UncaughtExceptionHandler handler = new LogToFileUtil.CrashHandler();
        RuntimeException crash = new RuntimeException("boom");

        handler.uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "aimi_sdk_log.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("boom"));
    }
}
