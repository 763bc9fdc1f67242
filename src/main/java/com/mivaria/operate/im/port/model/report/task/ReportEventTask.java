/*
 * Uploads one batch of events and records whether the server accepted it. run builds the same
 * header as ReportConfTask and puts all events into a ReportReq. It gzips the request when the
 * current config asks for that, then AES-encrypts it and posts it to the report URL. The public
 * sent flag turns true only when both the HTTP response and the result code succeed.
 * ReportUploadTask reads sent after run returns to decide whether to delete the stored rows. On
 * success, run also compares the server's config time with the stored one and queues a
 * ReportConfTask when the server's is newer.
 */
package com.mivaria.operate.im.port.model.report.task;

import android.content.Context;
import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.component.PrefPersist;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.im.port.model.report.ReportHelper;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.ByteArrayRequest;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.security.AES;

import java.util.List;

public class ReportEventTask implements Runnable {

    /**
     * The list is kept as passed in, not copied, so changes the caller makes before run appear in
     * the request.
     */
    public final List<PBThee.Event> events;

    /** Set once the server has taken the batch. */
    public boolean sent;

    public ReportEventTask(List<PBThee.Event> events) {
        this.events = events;
    }

    @Override
    public void run() {
        try {
            final Context context = ImProvider.getContext();
            // A missing context or an empty batch makes run a no-op, with sent left false.
            if (context == null || events == null || events.size() == 0) {
                return;
            }

            PBThee.Header.Builder hb = PBThee.Header.newBuilder();
            hb.setAppId(ImProvider.getAppId())
                    .setAppVersion(App.versionName())
                    .setPackageName(context.getPackageName())
                    .setDeviceId("")
                    .setOsVersion(Build.VERSION.RELEASE)
                    .setSdkVersion("1.0.0-SNAPSHOT")
                    .setUid(ImProvider.getUid())
                    .setToken(ImProvider.getToken())
                    .setClientId(ImProvider.getClientId())
                    .setTime(ImProvider.getTime())
                    .setProtocolVersion(16)
                    .setSessionId(ImProvider.getSessionId())
                    .setPlatform(PBThee.Header.Platform.ANDROID)
                    .setNetwork(PBThee.Header.Network.forNumber(Device.networkType().code))
                    .setDeviceBrand(Build.BRAND)
                    .setDeviceModel(Build.MODEL);

            PBThee.ReportReq request = PBThee.ReportReq.newBuilder()
                    .setHeader(hb)
                    .addAllEvents(events)
                    .build();
            byte[] zipBytes = request.toByteArray();

            // gzip only when enabled and the payload exceeds the configured minimum size
            boolean needGzip = ReportInstance.getInstance().getConfig().isCompressEnabled()
                    && ReportInstance.getInstance().getConfig().getCompressMinBytes() < zipBytes.length;

            // The sizes are taken before gzip so the success log can show raw and compressed sizes
            // side by side. For example, with compression on and a minimum of 1024, a 3000-byte
            // request is gzipped, while a request of exactly 1024 bytes is not, because the check
            // is strictly greater.
            int length = zipBytes.length;
            int eventLen = events.size();

            if (needGzip) {
                zipBytes = ReportHelper.gzip(zipBytes);
            }

            // Compression happens before encryption, so the encrypted bytes wrap the gzip data.
            byte[] encryptedReq = AES.encrypt(zipBytes, ImProvider.getAesKey().getBytes());
            ByteArrayRequest req = new ByteArrayRequest(UrlProvider.getReportUrl())
                    .body(encryptedReq)
                    .header("Content-Type", "application/octet-stream")
                    .header("App-Id", ImProvider.getAppId());
            // The header marks that the decrypted body is gzip data; it is added only when gzip
            // was applied.
            if (needGzip) {
                req.header("Content-Encoding", "gzip");
            }
            Response response = req.execute();
            if (!response.success()) {
                AlLog.d("report event fail cause by %s", response);
                return;
            }

            PBThee.Result result = PBThee.Result.parseFrom(response.data());
            if (result.getCode() != PBThee.Code.SUCCESS) {
                AlLog.d("report event fail code is %s", result.getCode());
                return;
            }
            // sent is set before the payload is parsed, so a later parse failure still counts the
            // batch as delivered.
            sent = true;

            PBThee.ReportResp data = PBThee.ReportResp.parseFrom(result.getData());
            long serviceTime = data.getConfigLastUpdateTime();
            // With no stored time, the default is the server's value, so the first report stores
            // nothing and fetches nothing. For example, stored 100 and server 120 stores 120 and
            // queues a config fetch, while stored 120 does nothing.
            long localTime = PrefPersist.getLongOrDefault("lastUpdateTime", serviceTime);
            if (localTime < serviceTime) {
                PrefPersist.putLong("lastUpdateTime", serviceTime);
                // The config fetch is handed to ReportInstance's executor instead of running
                // inline.
                ReportInstance.getInstance().execute(new ReportConfTask());
            }

            AlLog.d("report event --> eventLen=%s,size=%s,needGzip=%s,zipSize=%s,successful;serviceTime=%s,localTime=%s", eventLen, length, needGzip, zipBytes.length, serviceTime, localTime);

        } catch (Exception e) {
            // Every failure, whether before or after sending, logs the same message and leaves
            // sent as it was.
            AlLog.d("report event fail");
        }
    }
}
