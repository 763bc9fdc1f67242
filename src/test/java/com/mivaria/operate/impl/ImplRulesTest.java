package com.mivaria.operate.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.dll.DLLProvider;
import com.mivaria.operate.dll.DllTestSupport;
import com.mivaria.operate.impl.clicker.SchemeManage;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.support.download.AbsDownloadProgress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Rules the impl's jobs rest on: the record spots' compact coding and the download progress
 * figures.
 */
@RunWith(RobolectricTestRunner.class)
public class ImplRulesTest {

    @Before
    public void setUp() {
        // the clicker's URLs are taken from the host provider when its classes load
        DllTestSupport.reset();
        DLLImplApk.singleton().setProvider(new DLLProvider());
    }

    @After
    public void tearDown() {
        DllTestSupport.reset();
    }

    @Test
    public void recordSpotsTravelAsDeflatedCompactArrays() throws Exception {
        List<TouchEvent> spots = new ArrayList<>();
        // An object spot and an array spot go through the same coding. x 10.7 is cut to 10.
        spots.add(new TouchEvent(new JSONObject().put("sample_at", 100).put("action", 0).put("x", 10.7).put("y", 20)));
        spots.add(new TouchEvent(new JSONArray("[180,1,11,21]")));

        String sent = SchemeManage.encodeSpots(String.valueOf(spots));
        JSONArray back = new JSONArray(SchemeManage.decompress(sent));

        // [sample_at, action, x, y], positions cut to whole pixels
        assertEquals("[[100,0,10,20],[180,1,11,21]]", back.toString());
        TouchEvent up = new TouchEvent(back.getJSONArray(1));
        assertEquals(1, up.type);
        assertEquals(180, up.sampleAt);
        // a broken payload is refused, not guessed at
        assertEquals(null, SchemeManage.decompress("bm90IGRlZmxhdGU="));
    }

    @Test
    public void downloadProgressFigures() {
        final Object[] last = new Object[3];
        AbsDownloadProgress progress = new AbsDownloadProgress() {
            @Override
            public void onProgressChanged(int percent, String indicator, boolean completed) {
                last[0] = percent;
                last[1] = indicator;
                last[2] = completed;
            }
        };
        // 512 KiB of 2 MiB: 524288 / 2097152 = 25 %, shown in MiB with one decimal as "0.5M /
        // 2.0M".
        progress.onProgress(512 * 1024, 2 * 1024 * 1024);
        assertEquals(25, last[0]);
        assertEquals("0.5M / 2.0M", last[1]);
        assertFalse((Boolean) last[2]);

        // Bytes equal to the total give 100 % and completed.
        progress.onProgress(2 * 1024 * 1024, 2 * 1024 * 1024);
        assertEquals(100, last[0]);
        assertTrue((Boolean) last[2]);

        // an unknown length is no progress and not complete
        progress.onProgress(4096, 0);
        assertEquals(0, last[0]);
        assertFalse((Boolean) last[2]);
    }

    @Test
    public void anEmptyOrCutRecordIsRefused() throws Exception {
        // compress answers Base64. Keeping only the first 8 decoded bytes cuts the deflated stream
        // short.
        byte[] whole = Base64.decode(SchemeManage.compress("[[100,0,10,20],[180,1,11,21]]"), Base64.DEFAULT);
        String cut = Base64.encodeToString(Arrays.copyOf(whole, 8), Base64.DEFAULT);
        // decoded on a thread of its own, so that a decoder that never ends fails the test alone
        FutureTask<List<String>> decoded = new FutureTask<>(() ->
                Arrays.asList(SchemeManage.decompress(""), SchemeManage.decompress(cut)));
        Thread decoder = new Thread(decoded);
        // As a daemon, a hung decoder cannot keep the JVM alive after the 10 s timeout fails the
        // test.
        decoder.setDaemon(true);
        decoder.start();
        // Both the empty input and the cut stream must come back as null.
        assertEquals(Arrays.asList(null, null), decoded.get(10, TimeUnit.SECONDS));
    }
}
