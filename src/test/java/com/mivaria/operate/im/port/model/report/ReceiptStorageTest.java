/*
 * Logs received messages through IMLogger under different report configs, then reads the rows back
 * from the receipt table. Each test installs its Config with Report.updateConfig before logging,
 * because the settings decide which receipts are written and which fields they hold. Reads go
 * through stored(), which first waits on the report executor.
 */
package com.mivaria.operate.im.port.model.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.im.ImTestSupport;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.bean.ReceiptModel;
import com.mivaria.operate.im.port.model.im.IMLogger;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.database.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Receipts of received messages as the report settings allow: offline ones only when enabled,
 * excluded fields left out, and the oldest rows dropped at the storage limit.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptStorageTest {

    @Before
    public void setUp() throws Exception {
        ImTestSupport.reset();
        // The reset clears ImProvider's options, so it is initialised again with the application
        // and an app id and secret before anything is logged.
        ImProvider.init(new ImProvider.Options(RuntimeEnvironment.getApplication()).setAppId("a").setAppSecret("s"));
    }

    @After
    public void tearDown() throws Exception {
        ImTestSupport.reset();
    }

    /**
     * Builds a private message from gm to u1 with the given id; the from and to fields are what
     * the exclusion test checks.
     */
    private static PBThee.Message message(long id) {
        return PBThee.Message.newBuilder().setId(id).setType(PBThee.Message.Type.PRIVATE)
                .setFrom("gm").setTo("u1").build();
    }

    private static List<ReceiptModel> stored() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Submits a marker task to the report executor and reads the table once it has run,
        // relying on the receipts queued before it having been written by then.
        ReportInstance.getInstance().execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return DBManager.getInstance().getReceiptManager().query(0, -1);
    }

    @Test
    public void offlineReceiptsAndExcludedFieldsFollowTheSettings() throws Exception {
        Config config = new Config();
        config.setReceiptEnabled(true);
        config.setExcludeFields(Collections.singleton("from"));
        Report.updateConfig(config);

        // Offline receipts are not enabled here, so message 2, logged as offline, leaves no row.
        // Message 1 is stored with its from field excluded, and that field reads back as an empty
        // string.
        IMLogger.logMessage(message(1), false);
        IMLogger.logMessage(message(2), true);

        List<ReceiptModel> rows = stored();
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getEvent().getMessageId());
        assertEquals("", rows.get(0).getEvent().getFrom());
        assertEquals("u1", rows.get(0).getEvent().getTo());
    }

    @Test
    public void theOldestReceiptsMakeRoomAtTheStorageLimit() throws Exception {
        Config config = new Config();
        config.setReceiptEnabled(true);
        config.setOfflineEnabled(true);
        config.setLocalStorageMaxNum(2);
        Report.updateConfig(config);

        // With a limit of 2, each new receipt pushes out the oldest one: writing ids 1, 2 and 3
        // leaves rows 2 and 3, in that order.
        for (long id = 1; id <= 3; id++) {
            IMLogger.logMessage(message(id), true);
        }

        List<ReceiptModel> rows = stored();
        assertEquals(2, rows.size());
        assertEquals(2, rows.get(0).getEvent().getMessageId());
        assertEquals(3, rows.get(1).getEvent().getMessageId());
    }
}
