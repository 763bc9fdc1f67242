/*
 * Fetches the reporting configuration from the server and passes it to Report.updateConfig. run
 * builds a protobuf header from ImProvider, App, Device and Build values and wraps it in a
 * ConnectorNodeReq. It then AES-encrypts the request with the key from ImProvider and posts it to
 * the config URL. The reply is a Result whose data holds a ConnectorNodeResp. Only when both the
 * HTTP response and the result code succeed are the report, receipt and runtime-log settings
 * copied into a new Config. ReportEventTask queues this task when the server reports a newer
 * config time.
 */
package com.mivaria.operate.im.port.model.report.task;

import android.content.Context;
import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.ByteArrayRequest;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.security.AES;

import java.util.HashSet;
import java.util.List;

public class ReportConfTask implements Runnable {

    @Override
    public void run() {
        final Context context = ImProvider.getContext();
        // Without a context, nothing is built or sent.
        if (context == null) {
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

        PBThee.ConnectorNodeReq.Builder rbuilder = PBThee.ConnectorNodeReq.newBuilder();
        rbuilder.setHeader(hb.build());

        PBThee.ConnectorNodeReq request = rbuilder.build();
        try {
            // The body is AES ciphertext of the serialized request; the key bytes come from
            // getBytes in the platform default charset.
            byte[] encryptedReq = AES.encrypt(request.toByteArray(), ImProvider.getAesKey().getBytes());
            Response response = new ByteArrayRequest(UrlProvider.getConfigUrl())
                    .body(encryptedReq)
                    .header("Content-Type", "application/octet-stream")
                    .header("App-Id", ImProvider.getAppId())
                    .execute();

            // A transport failure is logged, and the current configuration stays in place.
            if (!response.success()) {
                AlLog.e("pull config fail cause by %s", response);
                return;
            }

            // The response body is an envelope: a status code plus a data payload that is parsed
            // again below.
            PBThee.Result result = PBThee.Result.parseFrom(response.data());
            if (result.getCode() != PBThee.Code.SUCCESS) {
                AlLog.e("pull config fail code is %s", result.getCode());
                return;
            }

            PBThee.ConnectorNodeResp data = PBThee.ConnectorNodeResp.parseFrom(result.getData());
            PBThee.Config config = data.getConfig();
            // Protobuf getters return default instances for absent sub-messages, so missing
            // settings read as zero, false or empty rather than null.
            PBThee.Config.ReportEvent report = config.getReportEvent();
            PBThee.Config.ReportEvent.MessageReceipt receipt = report.getMessageReceipt();
            PBThee.Config.ReportEvent.RuntimeLog log = report.getRuntimeLog();

            Config conf = new Config();
            conf.setLastUpdateTime(config.getLastUpdateTime());
            conf.setLogEnabled(log.getEnabled());
            // The log level is stored by its enum number, not as the enum.
            conf.setLogLevel(log.getLevel().getNumber());

            conf.setInterval(report.getInterval());
            conf.setLimit(report.getLimit());
            conf.setLocalStorageMaxNum(report.getLocalStorageMaxNum());
            conf.setCompressEnabled(report.getCompressEnabled());
            conf.setCompressMinBytes(report.getCompressMinBytes());
            conf.setReceiptEnabled(receipt.getEnabled());
            conf.setOfflineEnabled(receipt.getOfflineEnabled());
            // The excluded field names are copied into a new HashSet, which drops any duplicates.
            List exlist = receipt.getExcludeFieldsList();
            conf.setExcludeFields(new HashSet(exlist));

            // This line is reached only after every check passes and every field is filled.
            Report.updateConfig(conf);

        } catch (Exception e) {
        }
    }
}
